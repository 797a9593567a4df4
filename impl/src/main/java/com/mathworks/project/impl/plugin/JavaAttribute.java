/*
 * Adapts a typed Java computation over a ReadableConfiguration to the DynamicTargetAttribute
 * interface. Subclasses supply evaluate(ReadableConfiguration), and each public override unwraps
 * the configuration from XslInput, calls it and converts the result to XML, a boolean or a string.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.XslInput;

import java.io.IOException;

public abstract class JavaAttribute<T> implements DynamicTargetAttribute {

    @Override
    public XmlReader evaluate(XslInput data) {
        final XmlReader reader;

        final XmlWriter writer = XmlApi.getInstance().create("data");
        writer.writeText(evaluate(data.getData()));

        try {
            // The generated XML is parsed back into a reader, and a parse failure becomes an
            // unchecked IllegalStateException that carries the XML text.
            reader = XmlApi.getInstance().read(writer.getXML());
        } catch (IOException e) {
            throw new IllegalStateException("Could not parse generated XML: " + writer.getXML());
        }

        return reader;
    }

    /**
     * Fallback: Convert the value of evaluate() to a boolean using its toString().
     */
    @Override
    public boolean evaluateBoolean(XslInput data) {
        final T value = evaluate(data.getData());
        // Null gives false and a Boolean is unboxed. Anything else goes through
        // Boolean.parseBoolean, so only "true" in any case counts: "TRUE" gives true, "yes" gives
        // false.
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else {
            return Boolean.parseBoolean(value.toString());
        }
    }

    @Override
    public String evaluateString(XslInput data) {
        final T value = evaluate(data.getData());
        if (value instanceof String) {
            return (String) value;
        }
        // Null stays null here rather than turning into the text "null".
        return value == null ? null : value.toString();
    }

    protected abstract T evaluate(ReadableConfiguration data);
}

/*
 * Holds a target attribute whose value is a text expression, compiled once in the constructor
 * against an XPath evaluator rooted at the configuration element. Each evaluation runs that
 * expression with the same evaluator over the input's document. evaluate wraps the resulting text
 * in an XML element named by the root tag, and evaluateBoolean parses it.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.XslInput;
import com.mathworks.util.Log;

import java.io.IOException;

public final class ExpressionBasedTargetAttribute implements DynamicTargetAttribute {
    private final String fString;
    private final SimpleExpression fExpression;
    private final DefaultXpathEvaluator fXpathEvaluator;
    private final String fRootTag;

    public ExpressionBasedTargetAttribute(String text, String rootTag) {
        fString = text;
        fXpathEvaluator = new DefaultXpathEvaluator("configuration");
        fExpression = SimpleExpression.compile(text, fXpathEvaluator);
        fRootTag = rootTag;

    }

    public boolean isAlwaysBooleanValue(boolean value) {
        // Tests only the raw text, so an expression that merely evaluates to "true" does not
        // count.
        return value ? fString.equals("true") : fString.equals("false");
    }

    public XmlReader evaluate(XslInput input) {
        try {
            final String value = evaluateString(input);
            final XmlWriter writer = XmlApi.getInstance().create(fRootTag);
            writer.writeText(value);
            return XmlApi.getInstance().read(writer.getXML());

        } catch (IOException e) {
            // A failure while building or reading the wrapper XML is logged and returned to the
            // caller as null.
            Log.logException(e);
            return null;
        }
    }

    public boolean evaluateBoolean(XslInput input) {
        return Boolean.parseBoolean(evaluateString(input).trim());
    }

    public String evaluateString(XslInput input) {
        return fExpression.evaluate(fXpathEvaluator, input.getDocument());
    }

    public boolean hasReference(String propertyName) {
        // A plain substring test, so the name "foo" also matches text containing "foobar".
        return fString.contains(propertyName);
    }

    public String toString() {
        return fString;
    }
}

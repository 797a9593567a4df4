/*
 * Turns an XSL-based attribute into an option list with a default: it evaluates the attribute on
 * the given input, reads the option elements under dynamic-options, maps each key to its resource
 * text and hands the result to the callback before returning.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.plugin.XslBasedTargetAttribute;
import com.mathworks.util.ParameterRunnable;

import java.util.LinkedHashMap;
import java.util.Map;

public class XslEnumOptionExpression implements EnumOptionExpression {

    private final XslBasedTargetAttribute fAttribute;
    private final ResourceStringProvider fResourceStringProvider;

    public XslEnumOptionExpression(final XslBasedTargetAttribute attribute,
                                   final ResourceStringProvider resourceStringProvider) {
        fAttribute = attribute;
        fResourceStringProvider = resourceStringProvider;
    }

    @Override
    public boolean hasReference(final String key) {
        return fAttribute.hasReference(key);
    }

    @Override
    public void evaluate(XslInput input,
                         ParameterRunnable<OptionListWithDefault> callback) {
        /* run the expression */
        final XmlReader reader = fAttribute.evaluate(input);

        /* scan for options and defaults */
        final Map<String, String> options = new LinkedHashMap<String, String>();
        String defaultValue = null;

        final XmlReader optionsReader = reader.getChild("dynamic-options");

        for (XmlReader option = optionsReader.getChild(); option.isPresent(); option = option.next()) {
            String resourceKey = option.readAttribute("key");
            String optionValue = fResourceStringProvider.getResource(resourceKey);
            // Keys without a resource string show the key itself.
            if (optionValue == null) {
                optionValue = resourceKey;
            }

            String defaultString = option.readAttribute("default");
            // The first option becomes the default, then any option marked default="true" in any
            // case replaces it; for a, b(true), c(TRUE) the default ends as c.
            if ((defaultValue == null) || ((defaultString != null) && defaultString.equalsIgnoreCase("true"))) {
                defaultValue = resourceKey;
            }

            // A repeated key overwrites the earlier text but keeps its first position in the
            // LinkedHashMap.
            options.put(resourceKey, optionValue);
        }

        if (options.isEmpty()) {
            // Ensures the callback never gets an empty option list.
            options.put("", "");
            defaultValue = "";
        }

        callback.run(new OptionListWithDefault(options, defaultValue));
    }
}

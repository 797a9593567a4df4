/*
 * Turns a generator's XML output into a set of file references. evaluate passes the configuration,
 * variable graph and configuration XML to the generator and reads each "file" child of the result.
 * It replaces the |...| expressions in each file's text via preprocess, normalizes the whitespace,
 * and marks the file optional when its optional attribute is "true" in any letter case.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.plugin.ExpressionBasedTargetAttribute;
import com.mathworks.project.impl.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class DynamicFileSubset
{
    private DynamicTargetAttribute fGenerator;

    public DynamicFileSubset(final DynamicTargetAttribute generator)
    {
        fGenerator = generator;
    }

    public boolean hasReference(final String fileName)
    {
        return fGenerator.hasReference(fileName);
    }

    public Set<DynamicFileReference> evaluate(final XmlReader configurationXml)
    {
        // Without a configuration or variable graph, only the configuration XML reaches the
        // generator and any |...| expressions.
        return evaluate(null, null, configurationXml);
    }

    public Set<DynamicFileReference> evaluate(final Configuration configuration, final VariableGraph data, final XmlReader configurationXml)
    {
        final XmlReader filesXML = fGenerator.evaluate(new XslInput(configuration, data, configurationXml));
        final Set<DynamicFileReference> files = new HashSet<DynamicFileReference>();
        // A generator that yields no XML gives an empty set rather than null.
        if (filesXML == null) {
            return files;
        }
        filesXML.getChild().loop(new XmlLooper()
        {
            @Override
            public void iterate(final XmlReader fileXML)
            {
                final String isOptional = fileXML.readAttribute("optional");
                final String file = preprocess(fileXML.readText(), configuration, data, configurationXml);
                files.add(new DynamicFileReference(new File(StringUtils.normalizeSpace(file)), (isOptional != null) && isOptional.equalsIgnoreCase("true")));
            }
        }, "file");
        return files;
    }

    public DynamicTargetAttribute getGenerator()
    {
        return fGenerator;
    }

    /**
     * Replaces each "|...|" expression with its value evaluated against the data.
     */
    private static String preprocess(final String original, final Configuration configuration, final VariableGraph data, final XmlReader configurationXml)
    {
        final StringBuilder builder = new StringBuilder();
        // Inside an expression, single quotes toggle a quoted state in which '|' does not end it,
        // and the quotes stay in the expression text. The outer i++ skips the closing '|'.
        // Example: "a|x='|'|b" gives "a", then the value of x='|', then "b". An unclosed '|' takes
        // the rest of the string as the expression.
        for (int i = 0; i < original.length(); i++)
        {
            if (original.charAt(i) == '|')
            {
                final StringBuilder expression = new StringBuilder();
                boolean isQuoted = false;
                for (i++; (i < original.length()) && !((original.charAt(i) == '|') && !isQuoted); i++)
                {
                    if (original.charAt(i) == '\'')
                    {
                        isQuoted = !isQuoted;
                    }
                    expression.append(original.charAt(i));
                }
                builder.append(new ExpressionBasedTargetAttribute(expression.toString(), "data").evaluateString(new XslInput(configuration, data, configurationXml)));
            }
            else
            {
                builder.append(original.charAt(i));
            }
        }
        return builder.toString();
    }
}

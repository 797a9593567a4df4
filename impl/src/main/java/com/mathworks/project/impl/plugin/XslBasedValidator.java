/*
 * Validates a configuration by running an XSL transform over its XML and turning each warning or
 * error element of the result into a ValidationMessage. The element name gives the severity, its
 * key attribute names a text resource looked up through the PluginReaderStack, and an optional
 * param attribute must name a parameter the configuration has.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.util.Log;
import com.mathworks.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@link ConfigurationValidator} that wraps a hard-coded XSL string for transforming the input
 * argument.
 */
final class XslBasedValidator implements ConfigurationValidator
{
    private final String fXsl;
    private final PluginReaderStack fReaderStack;

    XslBasedValidator(String argXsl, PluginReaderStack argReaderStack)
    {
        // The stylesheet is prepared once here and reused by every validate call.
        fXsl = PluginManager.normalizeXsl(argXsl, true);
        fReaderStack = argReaderStack;
    }

    @Override
    public List<ValidationMessage> validate(final ReadableConfiguration argInput)
    {
        String configuration = argInput.getXML();

        try
        {
            XmlReader root = XmlApi.getInstance().read(XMLUtils.transform(configuration, fXsl));

            final List<ValidationMessage> result = new ArrayList<ValidationMessage>();
            // The messages sit in the <validation> element that the <data> root wraps.
            root.getChild().loop(new XmlLooper()
            {
                @Override
                public void iterate(XmlReader argReader)
                {
                    String messageKey = argReader.readAttribute("key");
                    String severity = argReader.getCurrentElementName();
                    String param = argReader.readAttribute("param");

                    if(messageKey == null)
                    {
                        throw new IllegalStateException("XSL validation logic generated a problem with no message");
                    }
                    if(severity == null)
                    {
                        throw new IllegalStateException("XSL validation logic generated a problem with no severity");
                    }
                    // Uppercasing with an English locale keeps "error" as ERROR whatever the
                    // default locale, including locales where i uppercases to a dotted capital.
                    Severity s = Severity.valueOf(severity.toUpperCase(Locale.ENGLISH));

                    String message = fReaderStack.getResource(messageKey);
                    if(message == null)
                    {
                        throw new IllegalStateException("XSL validation logic generated message key " + messageKey + " with no corresponding text resource");
                    }

                    if(param != null)
                    {
                        //Make sure the param key corresponds to an actual param
                        try
                        {
                            // Only whether the lookup succeeds matters; any exception it throws is
                            // reported as a nonexistent param key.
                            argInput.getParamReader(param);
                        }
                        catch(Exception e)
                        {
                            throw new IllegalStateException("XSL validation logic generated message against nonexistent param key " + param);
                        }
                    }

                    result.add(new ValidationMessage(s, message, param));
                }
            }, "warning", "error");

            return result;
        }
        catch(IOException e)
        {
            // An IOException from the transform or the read is logged and returns null rather than
            // an empty list, while the IllegalStateExceptions thrown for a malformed message are
            // not caught here and reach the caller.
            Log.logException(e);
            return null;
        }
    }
}

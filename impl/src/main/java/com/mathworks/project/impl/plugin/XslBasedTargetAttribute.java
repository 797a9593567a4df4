/*
 * Runs an XSL transform over an input's text and reads the result as XML, a string or a boolean,
 * and reports whether the stylesheet mentions a given parameter reference.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.XslInput;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.Log;
import com.mathworks.xml.XMLUtils;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Implementation of {@link DynamicTargetAttribute} that wraps a hard-coded XSL string for transforming the input
 * argument.
 */
public final class XslBasedTargetAttribute implements DynamicTargetAttribute
{
    private final String fXsl;

    XslBasedTargetAttribute(String argXsl)
    {
        fXsl = argXsl;
    }

    @Override
    public XmlReader evaluate(XslInput argInput)
    {
        XmlReader r;
        try
        {
            // A failed read is logged and yields null, which evaluateString passes on as null and
            // evaluateBoolean turns into false.
            r = XmlApi.getInstance().read(XMLUtils.transform(argInput.getText(), fXsl));
        }
        catch(IOException e)
        {
            Log.logException(e);
            r = null;
        }

        return r;
    }

    @Override
    public boolean evaluateBoolean(XslInput argInput)
    {
        return Boolean.parseBoolean(evaluateString(argInput));
    }

    @Override
    public String evaluateString(XslInput argInput)
    {
        XmlReader r = evaluate(argInput);
        return r == null ? null : StringUtils.normalizeSpace(r.getChild().readText());
    }

    @Override
    public boolean hasReference(String argParamReference)
    {
        // The reference must have one character before it that is not '<' and one after it that is
        // not '>', so "<ref>" does not match while " ref)" does, and a reference at the very start
        // or end of the stylesheet never matches.
        Pattern p = Pattern.compile("[^<]\\Q" + argParamReference + "\\E[^>]");
        return p.matcher(fXsl).find();
    }
}

/*
 * Rejects names containing any character from one fixed set, checking either a single typed key or
 * a whole field value, and returns a localized message on failure or null when the input passes.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class NamespaceValidator implements ValidationRule
{
    /**
     * Includes the space and double quote and must match the class in REGEX, since keystrokes are
     * checked against this string but whole text against PATTERN.
     */
    public static final String INVALID_CHARS = "<>\\\\/?*:|\" "; //$NON-NLS-1$
    public static final String REGEX             = "[<>\\\\/?*:|\" ]"; //$NON-NLS-1$
    public static final Pattern PATTERN         = Pattern.compile(REGEX);

    @Override
    public String getErrorMessage(final KeyEvent keyEvent)
    {
        // A null event counts as valid; typing 'a' gives indexOf -1, so no message.
        if(keyEvent != null &&  INVALID_CHARS.indexOf(keyEvent.getKeyChar()) != -1)
        {
            return MessageFormat.format(BuiltInResources.getString("error.appname.illegalcharacter"), Character.valueOf(keyEvent.getKeyChar()));
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getErrorMessage(final String fieldText)
    {
        // find() flags a bad character anywhere, so "my app" fails on its space while "myapp"
        // passes.
        if (fieldText != null && PATTERN.matcher(fieldText).find())
        {
            // The message receives both the full text and the invalid-character list.
            return MessageFormat.format(BuiltInResources.getString("error.appname.illegal.appname"), fieldText, INVALID_CHARS); //$NON-NLS-1$
        }
        else
        {
            return null;
        }
    }
}

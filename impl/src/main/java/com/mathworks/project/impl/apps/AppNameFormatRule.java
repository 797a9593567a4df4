/*
 * Rejects app names that contain any character in INVALID_CHARS, checking both single typed keys
 * and whole text, and returns a formatted error message or null.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class AppNameFormatRule implements ValidationRule {
    /**
     * The doubled backslash becomes one escaped backslash inside the REGEX character class.
     */
    public static final String INVALID_CHARS = "<>\\\\/?*:|\"";
    public static final String REGEX = "[" + INVALID_CHARS + "]";
    public static final Pattern PATTERN = Pattern.compile(REGEX);

    public String getErrorMessage(final KeyEvent iEvent) {
        final boolean illegalCharacterEntered = iEvent != null && INVALID_CHARS.indexOf(iEvent.getKeyChar()) != -1;
        if (illegalCharacterEntered) {
            return MessageFormat.format(BuiltInResources.getString("error.appname.illegalcharacter"), iEvent.getKeyChar());
        } else {
            return null;
        }
    }

    public String getErrorMessage(final String iText) {
        // find flags a bad character anywhere in the text; null text passes.
        if (iText != null && PATTERN.matcher(iText).find()) {
            return MessageFormat.format(BuiltInResources.getString("error.appname.illegal.appname"), iText, INVALID_CHARS);
        }
        return null;
    }
}

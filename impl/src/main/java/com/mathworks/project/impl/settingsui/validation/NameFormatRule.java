/*
 * Rejects the reserved file-name characters held in INVALID_CHARS, either one typed key at a time
 * by plain character lookup or across a whole text by a regex character class built from the same
 * string.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Prevent using invalid characters in file/module names
 */
public class NameFormatRule implements ValidationRule
{
    /**
     * The backslash appears twice in this string, which inside a regex class still reads as one
     * escaped backslash, so both checks reject the same set of characters.
     */
    public static final String INVALID_CHARS = "<>\\\\/?*:|\"";
    public static final String REGEX = "[" + INVALID_CHARS + "]";
    public static final Pattern PATTERN = Pattern.compile(REGEX);

	@Override
	public String getErrorMessage(KeyEvent keyEvent)
	{
		if (keyEvent == null)
			return null;
		
		char keyChar = keyEvent.getKeyChar();

		return (INVALID_CHARS.indexOf(keyChar) == -1) ?
		    null : MessageFormat.format(  BuiltInResources.getString("error.appname.illegalcharacter"), keyChar);
	}

	@Override
	public String getErrorMessage(String fieldText)
	{
		return ( fieldText != null && PATTERN.matcher(fieldText).find() )
		    ? MessageFormat.format( BuiltInResources.getString("error.appname.illegal.appname"), fieldText, INVALID_CHARS )
		    : null;	
	}

}

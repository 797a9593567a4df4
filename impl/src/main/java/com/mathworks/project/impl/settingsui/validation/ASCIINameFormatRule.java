/*
 * Extends the reserved-character check of NameFormatRule so that typed keys and whole field texts
 * must also be encodable as US-ASCII. Each getErrorMessage overload runs the parent's check first,
 * and only when that passes does it test ASCII encodability, returning a formatted message or
 * null.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.KeyEvent;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.MessageFormat;

public class ASCIINameFormatRule extends NameFormatRule 
{
	private static final CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	
	private static boolean isPureAscii(String text)
	{
		return asciiEncoder.canEncode(text);
	}

	@Override
	public String getErrorMessage(KeyEvent keyEvent)
	{
		if (keyEvent == null)
			return null;
		
		char keyChar = keyEvent.getKeyChar();

		// Reserved file name characters are reported before non-ASCII ones
		String firstTest = super.getErrorMessage(keyEvent);
		if (firstTest != null) {
			return firstTest;
		}
		
		// The typed character becomes a one-character string so the shared encoder can test it;
		// for example 'é' passes the parent check but fails here.
		if (!isPureAscii(keyChar+""))
		{
			return MessageFormat.format(BuiltInResources.getString("error.appname.nonasciichar"), keyChar);
		}
		
		return null;
	}

	@Override
	public String getErrorMessage(String fieldText) 
	{
		if (fieldText != null)
		{
			String firstTest = super.getErrorMessage(fieldText);
			if (firstTest != null) {
				return firstTest;
			}
			
			if (!isPureAscii(fieldText))
			{
				return MessageFormat.format(BuiltInResources.getString("error.appname.nonasciistring"), fieldText);	
			}
		}
		return null;
	} 

}

/*
 * Reports whether a typed path names an existing directory. Key presses are never rejected, and
 * the whole text yields a missing-file message before a not-a-directory message, or null when both
 * checks pass.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

/**
 * Valid if the text field points to an existing directory
 */
public class ExistingDirectoryRule implements ValidationRule
{
	@Override
	public String getErrorMessage(KeyEvent keyEvent)
	{
		return null;
	}

	@Override
	public String getErrorMessage(String fieldText)
    {
    	System.out.println("getErrorMessage ran!");
        File location = new File(fieldText);
        if (!location.exists())
        {
        	return MessageFormat.format( BuiltInResources.getString("error.file.doesnt.exist"), fieldText);
        }

        // Reached only for existing paths, so a regular file gets this message rather than the
        // missing one.
        if (!location.isDirectory())
        {
        	return MessageFormat.format( BuiltInResources.getString("error.file.non.directory"), fieldText);
        }

        return null;
    }


}

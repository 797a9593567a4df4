/*
 * Accepts text when the whole of it matches a pattern and returns one fixed message when it
 * doesn't.
 */
package com.mathworks.project.impl.settingsui.validation;

import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringRule implements ValidationRule
{
    private final Pattern  fRegex;
    private final String   fErrorMessage;

    public StringRule( final Pattern regex, final String errorMessage )
    {
        fRegex        = regex;
        fErrorMessage = errorMessage;
    }
    
    public String getErrorMessage( final KeyEvent event )
    {
        return null;
    }

    public String getErrorMessage( final String value )
    {
        // Empty text is accepted without running the pattern.
        if ( value.length() == 0 )
        {
            return null;
        }
        
        final Matcher matcher = fRegex.matcher( value );
        // matches() requires the entire value to match, not just part of it.
        if ( ! matcher.matches() )
        {
            return fErrorMessage;
        }
        
        return null;
    }
}

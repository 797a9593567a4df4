/*
 * Checks delimited text by splitting it on a set of separator characters and applying an element
 * rule to each piece; the first element error is returned.
 */
package com.mathworks.project.impl.settingsui.validation;

import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

/**
 * A ValidationRule that checks a list of values, given a
 * rule that each element must satisfy, and a set of
 * delimiters.
 */
public class ListRule implements ValidationRule
{
    private final ValidationRule  fElementRule;
    private final String          fSeparators;

    public ListRule( final ValidationRule elementRule, final String separators )
    {
        fElementRule = elementRule;
        fSeparators  = separators;
    }
    
    /**
     * No per-key filter; lists are only checked as whole text.
     */
    public String getErrorMessage( final KeyEvent event )
    {
        return null;
    }

    public String getErrorMessage( final String value )
    {
        // An empty value is accepted without consulting the element rule.
        if ( value.length() > 0 )
        {
            // Each character of fSeparators is a delimiter, and empty tokens are skipped, so with
            // "," the text "a,,b" checks only "a" and "b".
            final StringTokenizer tokenizer = new StringTokenizer( value, fSeparators );
            while ( tokenizer.hasMoreTokens() )
            {
                final String errorMessage = fElementRule.getErrorMessage( tokenizer.nextToken() );
                
                if ( errorMessage != null )
                {
                    return errorMessage;
                }
            }
        }
        
        return null;
    }
}

/*
 * Checks numeric input between fMin and fMax. The key check allows digits, editing and action
 * keys, the format's grouping separator, '.' only when fractions are allowed, and '-' only when
 * fMin is negative. The text check strips grouping separators and parses the rest as a BigDecimal.
 * Messages come from BuiltInResources and depend on the sign of fMin and on fAllowFraction.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;

public class NumericRule implements ValidationRule
{
    private final int            fMin;
    private final int            fMax;
    /**
     * May be null; then grouping separators are neither allowed as keys nor stripped from text.
     */
    private final DecimalFormat  fFormat;
    private final boolean        fAllowFraction;
    
    public NumericRule( final int min, final int max, final DecimalFormat format )
    {
        this( min, max, false, format );
    }

    public NumericRule( final int min, final int max, final boolean allowFraction, final DecimalFormat format )
    {
        fMin           = min;
        fMax           = max;
        fAllowFraction = allowFraction;
        fFormat        = format;
    }
    
    public String getErrorMessage( final KeyEvent event )
    {
        // A key is rejected only if it fails every allowance. Example: with fMin 0, '-' is
        // rejected, while with fMin -1 it passes.
        if ( event.getKeyChar() != KeyEvent.CHAR_UNDEFINED &&
             event.getKeyChar() != '\t' && event.getKeyChar() != '\b' && event.getKeyChar() != KeyEvent.VK_DELETE && event.getKeyChar() != '\n' &&
             ( event.getKeyChar() != '.' || !fAllowFraction ) &&
             !event.isActionKey() &&
             ( fFormat == null || event.getKeyChar() != fFormat.getDecimalFormatSymbols().getGroupingSeparator() ) &&
             !Character.isDigit( event.getKeyChar() ) &&
             ( event.getKeyChar() != '-' || !isNegativeAllowed() ) )
        {
            return getDefaultMessage();
        }
        
        return null;
    }
    
    public String getErrorMessage( final String value )
    {
        // Check value.
        String number = value;
        if ( fFormat != null )
        {
            final char groupingSeparator = fFormat.getDecimalFormatSymbols().getGroupingSeparator();
            // \Q and \E quote the separator so characters such as '.' are matched literally; with
            // ',' the text "1,234" becomes "1234".
            number = number.replaceAll( "\\Q" + groupingSeparator + "\\E", "" );
        }

        // Empty text, including text made only of separators, is accepted so the field can be
        // cleared.
        if ( number.isEmpty() )
        {
            return null;
        }

        try
        {
            // A lone minus sign is accepted so a negative number can be typed one key at a time.
            if ( fMin < 0 && number.equals( "-" ) )
            {
                return null;
            }
            
            // The minimum is only enforced when it is negative.
            final BigDecimal d = new BigDecimal( number );
            // Example: with min -5 and max 10, "-7" and "12" fail and "3" passes.
            if ( ! ( d.compareTo( new BigDecimal( fMin ) ) >= 0 || fMin >= 0 ) || d.compareTo( new BigDecimal( fMax ) ) > 0 )
            {
                return getOutOfBoundsMessage();
            }
            return null;
        }
        catch ( NumberFormatException e )
        {
            // Text that doesn't parse, such as "1-2", gets the bounds message, not the key
            // message.
            return getOutOfBoundsMessage();
        }
    }
    
    private boolean isNegativeAllowed()
    {
        return fMin < 0;
    }
    
    private String getDefaultMessage()
    {
        if ( isNegativeAllowed() )
        {
            // Example: a negative fMin with fractions allowed looks up
            // "spinner.popup.negative.double".
            return BuiltInResources.getString( "spinner.popup.negative." + ( fAllowFraction ? "double" : "int" ) );
        }
        else
        {
            return BuiltInResources.getString( "spinner.popup.positive." + ( fAllowFraction ? "double" : "int" ) );
        }
    }
    
    private String getOutOfBoundsMessage()
    {
        // fMin and fMax are passed as format arguments 0 and 1.
        return MessageFormat.format( BuiltInResources.getString( "spinner.popup.bounds" ), fMin, fMax );
    }
}

/*
 * Text-field cell editor whose constructors decide how getData turns the text into a value:
 * Integer, BigDecimal, or the raw String. The min/max constructor also attaches a
 * BasicTextValidator with a NumericRule. Commit and cancel keystrokes come from TextFieldUtils,
 * and on Macintosh losing focus ends editing. setData stores the original value and text, and
 * getData returns that original value when the text can't be parsed.
 */
package com.mathworks.project.impl.table;

import com.mathworks.mwswing.MJTextField;
import com.mathworks.project.impl.settingsui.validation.BasicTextValidator;
import com.mathworks.project.impl.settingsui.validation.NumericRule;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;
import com.mathworks.util.PlatformInfo;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JComponent;

/**
 * A basic cell editor that uses an MJTextField and a number of short-cuts
 * to perform basic operations.
 */
public abstract class AbstractSimpleCellEditor<T> implements PropertyTableCellEditor<T>
{
    private final MJTextField                fComponent = new MJTextField();
    private final PropertyTable<T>           fTable;
    /**
     * No constructor sets both flags; getData checks fIsDecimal first.
     */
    private final boolean                        fIsInteger;
    private final boolean                        fIsDecimal;
    /**
     * Returned by getData when parsing fails; set by setData.
     */
    private Object                               fOriginalValue;
    
    public AbstractSimpleCellEditor( final PropertyTable<T> table )
    {
        this( table, false, false, null );
    }
    
    public AbstractSimpleCellEditor( final PropertyTable<T> table, final int minValue, final int maxValue )
    {
        // Integer editing with a NumericRule using a default DecimalFormat, so the locale's
        // grouping separator is allowed as a key.
        this( table, true, false, new NumericRule( minValue, maxValue, new DecimalFormat() ) );
    }
    
    public AbstractSimpleCellEditor( final PropertyTable<T> table, final boolean isDecimal )
    {
        this( table, false, isDecimal, null );
    }
    
    public AbstractSimpleCellEditor( final PropertyTable<T> table, final ValidationRule rule )
    {
        this( table, false, false, rule );
    }
    
    public AbstractSimpleCellEditor( final PropertyTable<T> table, final Class<?> type )
    {
        // Integer or int selects integer parsing, BigDecimal selects decimal parsing, and any
        // other type keeps plain text.
        this( table, type == Integer.class || type == Integer.TYPE, type == BigDecimal.class, null );
    }

    private AbstractSimpleCellEditor( final PropertyTable<T> table, final boolean isInteger, final boolean isDecimal, final ValidationRule rule )
    {
        fComponent.setName( table.getName() + ".editor" );
        fTable = table;
        fIsInteger = isInteger;
        fIsDecimal = isDecimal;
        fComponent.setFont( fTable.getFont() );
        
        // Only on Macintosh does losing focus end editing, passing false to stopEditing.
        if ( PlatformInfo.isMacintosh() )
        {
            fComponent.addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusLost( final FocusEvent event )
                {
                    fTable.stopEditing( false );
                }
            } );
        }
        
        TextFieldUtils.installCommitAndCancelKeystrokes( table, fComponent );
        
        if ( rule != null )
        {
            // The constructor of the validator installs the listeners.
            new BasicTextValidator( fComponent, rule );
        }
    }
    
    public void setAlignment( final int alignment )
    {
        getTextField().setHorizontalAlignment( alignment );
    }

    protected MJTextField getTextField()
    {
        return fComponent;
    }

    public JComponent getComponent()
    {
        return fComponent;
    }
    
    public void dispose()
    {
        // No-op.
    }

    public void activate()
    {
    }

    public void selectAll()
    {
        fComponent.selectAll();
    }
    
    protected void setData( final Object originalValue, final String text )
    {
        // The original value is returned by getData when the text cannot be parsed.
        fOriginalValue = originalValue;
        fComponent.setText( text );
    }
    
    protected Object getData()
    {
        if ( fIsDecimal )
        {
            try
            {
                // Example: "2.50" gives a BigDecimal; "abc" throws NumberFormatException, a
                // RuntimeException, so the original value is returned.
                return new BigDecimal( fComponent.getText() );
            }
            catch ( RuntimeException e )
            {
                return fOriginalValue;
            }
        }
        else if ( ! fIsInteger )
        {
            // Plain-text editors return the text unchanged, including empty text.
            return fComponent.getText();
        }
        else
        {
            try
            {
                // Example: "42" gives 42; "4.2" or "" fails to parse and gives back the original
                // value.
                return new Integer( fComponent.getText() );
            }
            catch ( NumberFormatException e )
            {
                return fOriginalValue;
            }
        }
    }
}

/*
 * Table cell editor that picks a value from a fixed set through a combo box. Options come from
 * Boolean labels, from enum constants, or from a map of value to label. Each option becomes a
 * Selector whose label is displayed, indexed by its value so setData can find it. Enter and Escape
 * end editing while the list is closed, and closing the list commits the selection through the
 * table.
 */
package com.mathworks.project.impl.table;

import com.mathworks.mwswing.MJComboBox;
import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class AbstractComboBoxCellEditor<T> implements PropertyTableCellEditor<T>
{
    private final MJComboBox    fComponent = new MJComboBox();
    private final PropertyTable<T> fTable;
    /**
     * Maps each option value to its item so setData can find it by equals and hashCode.
     */
    private final Map<Object, Selector> fSelectors;
    /**
     * Makes sure the commit listener is added only once, on the first setData call rather than in
     * the constructor.
     */
    private boolean             fAddedCommitListener;

    public AbstractComboBoxCellEditor( final PropertyTable<T> table )
    {
        this( table, createBooleanOptions() );
    }
    
    public AbstractComboBoxCellEditor( final PropertyTable<T> table, final Class<?> type )
    {
        this( table, createOptions( type ) );
    }
    
    /**
     * @param options a map, the keys of which are the actual values, and the
     *  values of which are the string representations.
     */
    public AbstractComboBoxCellEditor( final PropertyTable<T> table, final Map<?, String> options )
    {
        // The editor's name is the table component's name with ".editor" appended.
        fComponent.setName( table.getComponent().getName() + ".editor" );
        fSelectors    = new HashMap<>();
        fTable = table;
        fComponent.setFont( fTable.getFont() );
        
        // Enable Enter and Escape.
        fComponent.addKeyListener( new KeyAdapter()
        {
            public void keyPressed( final KeyEvent event )
            {
                // While the list is open the keys are left to the combo box; Escape passes true
                // and Enter passes false to stopEditing, and both return focus to the table.
                if ( event.getKeyCode() == KeyEvent.VK_ESCAPE && !fComponent.isPopupVisible() )
                {
                    fTable.stopEditing( true );
                    fTable.requestFocus();
                }
                else if ( event.getKeyCode() == KeyEvent.VK_ENTER && !fComponent.isPopupVisible() )
                {
                    fTable.stopEditing( false );
                    fTable.requestFocus();
                }
            }            
        } );
        
        // Items are added in the map's iteration order; the helper maps are LinkedHashMaps, so
        // false comes before true and enums keep declaration order.
        for ( Map.Entry<?, String> option : options.entrySet() )
        {    
            final Selector selector = new Selector( option.getKey(), option.getValue() );
            fSelectors.put( selector.getValue(), selector );
            fComponent.addItem( selector );
        }
    }

    private static Map<Object, String> createBooleanOptions()
    {
        final Map<Object, String> map = new LinkedHashMap<>();
        map.put( false, BuiltInResources.getString( "param.boolean.false" ) );
        map.put( true, BuiltInResources.getString( "param.boolean.true" ) );
        return map;
    }

    private static Map<Object, String> createOptions( final Class<?> type )
    {
        // Accepts both the Boolean wrapper and the primitive boolean type.
        if ( type == Boolean.class || type == Boolean.TYPE )
        {
            return createBooleanOptions();
        }
        else
        {
            // Any other type is read as an enum.
            return createEnumOptions( type );
        }
    }
    
    private static Map<Object, String> createEnumOptions( final Class<?> type )
    {    
        final Map<Object, String> map = new LinkedHashMap<>();    
        for ( Object val : type.getEnumConstants() )
        {
            // Enum labels are the constants' toString output.
            map.put( val, val.toString() );
        }
        return map;
    }

    public void setData( final Object data )
    {
        // A value with no matching option leaves the current selection unchanged.
        final Selector selector = fSelectors.get( data );
        if ( selector != null )
        {
            fComponent.setSelectedItem( selector );
        }
        if ( ! fAddedCommitListener )
        {
            // Set up a popup listener.
            fAddedCommitListener = true;
            fComponent.addPopupMenuListener( new PopupMenuListener()
            {
                public void popupMenuWillBecomeVisible( final PopupMenuEvent event )
                {
                }

                public void popupMenuWillBecomeInvisible( final PopupMenuEvent event )
                {
                    // Closing the list, whether by choosing or dismissing, commits the current
                    // selection through the table.
                    fTable.commitEditedValue();
                }

                public void popupMenuCanceled( final PopupMenuEvent event )
                {
                }
            } );
        }
    }
    
    public Object getData()
    {
        final Selector selectedItem = (Selector) fComponent.getSelectedItem();
        // Returns null when nothing is selected, otherwise the real value rather than its label.
        return selectedItem == null ? null : selectedItem.getValue();
    }
    
    public JComponent getComponent()
    {
        return fComponent;
    }
    
    public void dispose()
    {
    }
    
    public void activate()
    {
        // Activating the editor opens the list at once.
        fComponent.showPopup();
    }
    
    /**
     * Pairs a real value with its label; toString returns the label, which the combo box displays.
     */
    private static class Selector
    {
        private final Object  fValue;
        private final String  fText;
        
        Selector( final Object value, final String text )
        {
            fValue = value;
            fText  = text;
        }
        
        public Object getValue()
        {
            return fValue;
        }
        
        public String getText()
        {
            return fText;
        }
        
        @Override
        public String toString()
        {
            return fText;
        }
    }
}

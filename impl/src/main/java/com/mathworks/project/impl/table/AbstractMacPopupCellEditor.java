/*
 * Cell editor with no editing component: loadData builds a new popup menu of choice items each
 * time and asks the table to show it at fRow and fColumn. Closing the menu ends editing. By
 * default the items are true and false check items that read loadBooleanValue and write through
 * commitBooleanValue, both of which subclasses override. createFiniteValueItems can be overridden
 * to supply other items.
 */
package com.mathworks.project.impl.table;

import com.mathworks.mwswing.MJCheckBoxMenuItem;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.project.impl.BuiltInResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Cell editor that edits values through a popup menu instead of an
 * editor component.
 */
public abstract class AbstractMacPopupCellEditor<T> implements PropertyTableCellEditor<T>
{
    private final PropertyTable<T> fTable;
    /**
     * Cell at which the table shows the popup menu.
     */
    private final int           fRow;
    private final int           fColumn;
    
    public AbstractMacPopupCellEditor( final PropertyTable<T> table, final int row, final int column )
    {
        fTable = table;
        fRow = row;
        fColumn = column;
    }
    
    /**
     * Neither argument is used; each call builds and shows a fresh menu.
     */
    public final void loadData( final Object originalValue, final String newText )
    {
        final MJPopupMenu popupMenu = new MJPopupMenu();
        for ( final JMenuItem menuItem : createFiniteValueItems() )
        {
            popupMenu.add( menuItem );
        }
        
        // Stop editing when the menu closes.
        popupMenu.addPopupMenuListener( new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible( final PopupMenuEvent event )
            {
            }

            public void popupMenuWillBecomeInvisible( final PopupMenuEvent event )
            {
                // Any way the menu closes ends editing with true; choosing an item commits through
                // its own action listener.
                fTable.stopEditing( true );
            }
            
            public void popupMenuCanceled( final PopupMenuEvent event )
            {
            }
        } );
        
        // Uses the same ".editor" naming as the other editors.
        popupMenu.setName( fTable.getComponent().getName() + ".editor" );
        
        // Show.
        fTable.showPopupMenu( popupMenu, fRow, fColumn );
    }
    
    public final JComponent getComponent()
    {
        // No component.
        return null;
    }
    
    public final void activate()
    {
        // No-op.
    }
    
    public void commitData()
    {
        // No-op.
    }
    
    public void dispose()
    {
        // No-op.
    }
    
    /**
     * Default does nothing; subclasses store the chosen value here.
     */
    protected void commitBooleanValue( final boolean value )
    {
    }
    
    protected boolean loadBooleanValue()
    {
        // Default false, so the false item shows as checked.
        return false;
    }
    
    protected List<JMenuItem> createFiniteValueItems()
    {
        final List<JMenuItem> items = new LinkedList<>();
        final MJCheckBoxMenuItem trueItem = new MJCheckBoxMenuItem( BuiltInResources.getString( "param.boolean.true" ) );
        trueItem.setFont( fTable.getFont() );
        final Boolean value = loadBooleanValue();
        // True is checked only for true and false otherwise, so exactly one item is checked.
        trueItem.setSelected( value != null && value );
        trueItem.addActionListener( new ActionListener()
        {
            public void actionPerformed( final ActionEvent event )
            {
                commitBooleanValue( true );
            }
        } );
        final MJCheckBoxMenuItem falseItem = new MJCheckBoxMenuItem( BuiltInResources.getString( "param.boolean.false" ) );
        falseItem.setFont( fTable.getFont() );
        falseItem.setSelected( value == null || ! value );
        falseItem.addActionListener( new ActionListener()
        {
            public void actionPerformed( final ActionEvent event )
            {
                commitBooleanValue( false );
            }
        } );
        
        items.add( trueItem );
        items.add( falseItem );
        
        return items;
    }
}

/*
 * Base table column that holds a name and supplies defaults: not editable, not finite, no link, no
 * decorator, no numeric alignment, no hidden digits and zero right margin. Ascending sort compares
 * row texts without regard to case.
 */
package com.mathworks.project.impl.table;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public abstract class AbstractPropertyTableColumn<T> implements PropertyTableColumn<T>
{
    private final String fName;

    public AbstractPropertyTableColumn( final String name )
    {
        fName = name;
    }
    
    public JComponent createLink( final T target )
    {
        return null;
    }

    public boolean isEditable()
    {
        return false;
    }

    public boolean isFinite()
    {
        return false;
    }

    public String getName()
    {
        return fName;
    }

    public int compareForAscendingSort( final T row1, final T row2 )
    {
        // Example: "alpha" sorts before "Beta". getText must not return null for either row.
        return getText( row1 ).compareToIgnoreCase( getText( row2 ) );
    }

    public PropertyTableDecorator<T> getDecorator()
    {
        return null;
    }

    public boolean isNumericallyAligned()
    {
        return false;
    }

    public boolean hasHiddenDigits( final T row, final String textOnGo, final Graphics2D graphics, final Rectangle2D cellRect )
    {
        return false;
    }
    
    public int getRightMargin( final boolean condensed, final boolean selected, final Graphics2D graphics )
    {
        return 0;
    }
}

package com.mathworks.project.impl.table;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Context for painting a single property table cell.
 */
public interface CellPaintContext<T> extends RowPaintContext<T>
{
    /**
     * Redeclared so callers get a public clone typed as CellPaintContext with no cast.
     */
    public CellPaintContext<T> clone();

    public void afterTablePainted( Runnable task );

    public String getText();

    /**
     * Retrieves a renderable component to place in the cell.
     */
    public JComponent getLink();

    public boolean isDisabled();

    /**
     * Determines whether the value of the cell is one of a finite set of values.
     */
    public boolean isFiniteValue();

    /**
     * Determines whether the value of the cell differs from the default.
     */
    public boolean isNonDefault();

    /**
     * Determine whether the row matches the search string provided by
     * getSearchText.
     *
     * @return true if the row matches
     */
    public boolean matchesSearch();

    /**
     * Obtain the search string.
     *
     * @return the search string to apply to all rows.
     */
    public String getSearchText();

    public Rectangle2D getCellRect();
    public int getColumnIndex();
    public double getDataChangePhase();
    public PropertyTableColumn<T> getColumn();

    /**
     * @return the context without highlighting.
     */
    public CellPaintContext<T> withoutHighlight();
}

package com.mathworks.project.impl.table;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Describes the state of a row of a {@link PropertyTable} that is being painted.
 */
public interface RowPaintContext<T>
{
    /**
     * Gets the {@link Component component} being painted.
     * 
     * @return the {@link Component component} being painted.
     */
    Component getComponent();

    /**
     * Gets the {@link Graphics2D graphics} to paint with.
     * 
     * @return the {@link Graphics2D graphics} intended for painting this row.
     */
    Graphics2D getGraphics();

    /**
     * Gets the data {@link Object value} of the row.
     * 
     * @return the data {@link Object value} of the row.
     */
    T getValue();

    /**
     * Gets the area covered by the row.
     * 
     * @return the area covered by the row.
     */
    Rectangle2D getRowRect();

    /**
     * The index of the row to be rendered.
     * 
     * @return the index of the row to be rendered.
     */
    int getRowIndex();

    /**
     * The depth of the row within the hierarchy.
     * 
     * @return the depth of the row within the hierarchy.
     */
    int getNestLevel();

    /**
     * The number of {@link PropertyTableColumn columns} in the table.
     * 
     * @return the number of columns.
     */
    int getColumnCount();

    /**
     * Whether the row is a leaf in the hierarchy.
     * 
     * @return <code>true</code> if the row is a leaf.
     */
    boolean isLeaf();

    /**
     * Whether the row can be expanded.
     * 
     * @return <code>true</code> if the row can be {@link #isExpanded() expanded}.
     */
    boolean isExpandable();

    /**
     * Whether the row is expanded.
     * 
     * @return <code>true</code> if the row is expanded.
     */
    boolean isExpanded();

    /**
     * The current phase of the expansion animation of the row.
     * 
     * @return the expansion phase.
     */
    int getExpansionPhase();

    /**
     * The height of a line in the row.
     * 
     * @return the line height.
     */
    int getLineHeight();

    /**
     * Whether the row is pressed.
     * 
     * @return <code>true</code> if the row is pressed.
     */
    boolean isPressed();

    /**
     * Whether the row is selected.
     * 
     * @return <code>true</code> if the row is selected.
     */
    boolean isSelected();

    /**
     * Whether the row is focused.
     * 
     * @return <code>true</code> if the row is focused.
     */
    boolean isFocused();

    /**
     * Whether expandable rows may be selected.
     * 
     * @return <code>true</code> if expandable rows may be selected.
     */
    boolean isSelectingExandableRowsAllowed();

    /**
     * Gets the area covered by the cell in the specified column of the row.
     * 
     * @param column the index of the column.
     * 
     * @return the area covered by the cell.
     */
    Rectangle2D getCellRect(int column);

    /**
     * Gets the {@link Collection} of {@link PropertyTableHighlighter} instances.
     * 
     * @return the {@link Collection} of {@link PropertyTableHighlighter} instances.
     */
    Collection<PropertyTableHighlighter<T>> getHighlighters();

    /**
     * Gets the current phase of the effect of the specified {@link PropertyTableHighlighter}.
     * 
     * @param highlighter the highlighter whose phase is requested.
     * @return the phase of the highlighter.
     */
    double getHighlightPhase(PropertyTableHighlighter<T> highlighter);
    
    /**
     * Gets the marked row index for the context.
     * 
     * @return the index of the marked row.
     */
    int getMarkedRowIndex();

    /**
     * Gets a context like this one but without highlighting.
     * 
     * @return a context without highlighting.
     */
    RowPaintContext<T> withoutHighlight();
}

package com.mathworks.project.impl.table;

import java.awt.Color;
import java.awt.Graphics2D;

/** Adds graphical content to the text of a cell in a {@link PropertyTable}. */
public interface PropertyTableDecorator<T>
{
    /** Tells whether the text for this element should be painted.
     *  @param value cell value
     *  @return {@code true} if the cell text should be painted
     */
    boolean shouldPaintText(T value);

    /** Renders the decoration for the given cell context */
    void paintDecoration(CellPaintContext<T> cell, Graphics2D graphics,
                         VirtualComponentManager componentManager,
                         Color foreground, Color background);
}

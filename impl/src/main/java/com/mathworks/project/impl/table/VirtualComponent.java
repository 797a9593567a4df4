/*
 * One hit region inside a table cell, given by row, column and shape, plus a hover flag set by a
 * manager; hit tests use the shape's rectangular bounds.
 */
package com.mathworks.project.impl.table;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;

public class VirtualComponent
{
    private final int fRowIndex;
    private final int fColumnIndex;
    private final Shape fShape;
    private boolean fHovered;
    
    public VirtualComponent(int row, int column, Shape shape)
    {
        fRowIndex = row;
        fColumnIndex = column;
        fShape = shape;
    }
    
    public void setHovered(boolean hovered)
    {
        fHovered = hovered;
    }
    
    public boolean isHovered()
    {
        return fHovered;
    }

    /**
     * Returns null, so no tooltip is shown; a subclass can override this to supply one.
     */
    public JComponent getToolTipContent()
    {
        return null;
    }

    public Shape getShape()
    {
        return fShape;
    }
    
    public Rectangle getBounds()
    {
        return fShape.getBounds();
    }
}

/*
 * Drawing callbacks a property table uses for grid lines, row expanders, cell text and group,
 * normal and selected row backgrounds, each working from a row or cell paint context; the text and
 * background painters return a Color.
 */
package com.mathworks.project.impl.table;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface PropertyTablePainter<T>
{
    int getGridLineWidth();
    int getGridLineHeight();
    void paintGridLine(Graphics2D g2d, Rectangle2D cellRect);
    void paintExpander(RowPaintContext<T> rowInfo);
    Rectangle2D getExpanderRect(RowPaintContext<T> rowInfo);
    int getCollapsedPhaseIndex();
    Color paintText(CellPaintContext<T> contextInfo);
    Color paintGroupBackground(RowPaintContext<T> rowInfo);
    Color paintNormalBackground(RowPaintContext<T> rowInfo);
    Color paintSelectedBackground(RowPaintContext<T> rowInfo);
}

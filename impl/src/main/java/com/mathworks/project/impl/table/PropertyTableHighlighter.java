/*
 * Pairs background and foreground colors with predicates that choose which row values, and
 * optionally which cells, are highlighted. Row matching uses the element predicate alone, while
 * cell matching also needs the column predicate when one was given. A null column predicate
 * applies the highlight to every column of an affected row.
 */
package com.mathworks.project.impl.table;

import com.mathworks.util.Predicate;

import java.awt.Color;
import java.awt.Font;
import java.text.AttributedString;
import java.util.List;

/** This class allows for changing the cell colors for a property table */
public class PropertyTableHighlighter<T>
{
    private final Color fBackgroundColor;
    private final Color fForegroundColor;
    private final Predicate<T> fAffectedItemPredicate;
    private final Predicate<Cell<T>> fColumnPredicate;

    /**
     * The list is captured, not copied, so later changes to it change which elements match;
     * contains means equals decides membership.
     */
    public PropertyTableHighlighter(Color bkColor, Color fgColor, final List<T> affectedElems)
    {
        this(bkColor, fgColor, affectedElems, null);
    }

    public PropertyTableHighlighter(Color bkColor, Color fgColor, final List<T> affectedElems, final Predicate<Cell<T>> columnPredicate)
    {
        this(bkColor, fgColor, new Predicate<T>()
            {
                @Override
                public boolean accept(T elem)
                {
                    return affectedElems.contains(elem);
                }
            }, columnPredicate);
    }

    public PropertyTableHighlighter(Color bkColor, Color fgColor, Predicate<T> affectedElemPredicate)
    {
        this(bkColor, fgColor, affectedElemPredicate, null);
    }

    public PropertyTableHighlighter(Color bkColor, Color fgColor, Predicate<T> affectedElemPredicate, Predicate<Cell<T>> columnPredicate)
    {
        fBackgroundColor = bkColor;
        fForegroundColor = fgColor;
        fAffectedItemPredicate = affectedElemPredicate;
        fColumnPredicate = columnPredicate;
    }

    public Color getBackgroundColor()
     {
        return fBackgroundColor;
    }

    public Color getForegroundColor()
    {
        return fForegroundColor;
    }
    /**
     * Keeps the RGB of color and sets alpha from phase, which must lie between 0 and 1 or the
     * Color constructor throws; a phase of 0.5 gives alpha 127.
     */
    public static Color getPhaseColor(Color color, double phase)
     {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (phase * 255));
    }

    public boolean isColumnSpecific()
    {
        return fColumnPredicate != null;
    }

    /**
     * Ignores the column predicate, so a column-specific highlighter still matches the whole row
     * here.
     */
    public boolean isAffected(T element)
    {
        return fAffectedItemPredicate.accept(element);
    }

    public boolean isAffected(Cell<T> cell)
    {
        return fAffectedItemPredicate.accept(cell.getValue()) && (fColumnPredicate == null || fColumnPredicate.accept(cell));
    }

    /**
     * The base implementation returns the text unchanged.
     */
    public AttributedString mark(int markedRowIndex, T value, AttributedString string, Font font, double phase)
    {
        return string;
    }
}

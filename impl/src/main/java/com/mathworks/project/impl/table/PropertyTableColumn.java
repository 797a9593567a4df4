package com.mathworks.project.impl.table;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/** Describes a column of a {@link PropertyTable} */
public interface PropertyTableColumn<T>
{
    /** Returns the column name */
    String getName();

    /** Returns the column text for this element */
    String getText(T elem);

    /** Returns a link for this element if the column is a link column */
    JComponent createLink(T elem);

    /** Returns whether the column is editable */
    boolean isEditable();

    /** Returns whether the values of this column are treated as finite quantities */
    boolean isFinite();

    /** Compares the sort results between two elements listed in this column:
       * -1 if the first element is smaller than the second one,
       * 0 if both are equal, and
       * 1 if the second element is smaller than the first one.
       * @param a first element to compare
       * @param b second element to compare
       * @return comparison result as described above
       */
    int compareForAscendingSort(T a, T b);

    /** Returns the decorator that will be painted over the cell text */
    PropertyTableDecorator<T> getDecorator();

    /** Returns whether this property is numerically aligned or not */
    boolean isNumericallyAligned();

    /** Returns whether the text in the given cell region has hidden digits that need to be visualized.
     * @param resId the resource identifier for the row
     * @param text the text being displayed (may be different from column.getText())
     * @param graphics the graphics being used to paint the text
     * @param areaToPaint the area in the table where the text will be painted
     * @return whether the text has digits hidden because of column width and cell painting rules
     */
    boolean hasHiddenDigits(T resId, String text, Graphics2D graphics, Rectangle2D areaToPaint);

    /** Returns the right margin which is needed to keep the column text from being undesirably placed on the next column.
     * @param leftText flag describing the text on the left
     * @param rightText flag describing the text on the right
     * @param graphics the graphics being used to paint the text
     * @return the margin that this column text is using over the right border
     */
    int getRightMargin(boolean leftText, boolean rightText, Graphics2D graphics);
}

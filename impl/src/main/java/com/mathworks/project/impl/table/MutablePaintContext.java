package com.mathworks.project.impl.table;

import com.mathworks.util.Converter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/** Contains all information that may get read while painting operations are in progress. */
public final class MutablePaintContext<T> implements Cloneable
{
    /** Implementation of the immutable row context. */
    private class ImmutableRowContext implements RowPaintContext<T>
    {
        /**
         * The row and cell views hold no state of their own. Each getter reads the enclosing
         * context's field at call time, so a view shows whatever was last assigned, and the
         * context can be refilled between cells. Getters that unbox Integer, Boolean or Double
         * fields throw NullPointerException if that field was never set.
         */
        public Component getComponent()      { return component; }
        public Graphics2D getGraphics()      { return graphics; }
        public T getValue()                  { return value; }
        public int getRowIndex()             { return rowIndex.intValue(); }
        public int getNestLevel()            { return nestLevel.intValue(); }
        public int getExpansionPhase()       { return expansionPhase; }
        public int getColumnCount()          { return columnCount.intValue(); }
        public boolean isLeaf()              { return isLeaf.booleanValue(); }
        public boolean isExpandable()        { return isExpandable.booleanValue(); }
        public boolean isExpanded()          { return isExpanded.booleanValue(); }
        public boolean isSelectingExandableRowsAllowed()
            { return isSelectingExpandableRowsAllowed.booleanValue(); }
        public boolean isFocused()           { return isFocused.booleanValue(); }
        public boolean isSelected()          { return isSelected.booleanValue(); }
        public boolean isPressed()           { return isPressed.booleanValue(); }
        public Rectangle2D getRowRect()      { return rowRect; }
        public int getLineHeight()           { return lineHeight; }
        public Rectangle2D getCellRect(int columnIndex) { return cellRects.convert(columnIndex); }

        /**
         * Throws NullPointerException if the highlighter is not a key in the map, because the
         * phase is unboxed directly.
         */
        public double getHighlightPhase(PropertyTableHighlighter<T> highlighter)
            { return highlighters.get(highlighter).doubleValue(); }

        public Collection<PropertyTableHighlighter<T>> getHighlighters()
            { return highlighters.keySet(); }

        public int getMarkedRowIndex()       { return markedRowIndex.intValue(); }

        public RowPaintContext<T> withoutHighlight()
        {
            // The clone is shallow, so rectangles, value and graphics are shared with this
            // context. Only the highlighter field is replaced, so the original context's map is
            // left untouched.
            MutablePaintContext<T> newContext = MutablePaintContext.this.clone();
            newContext.highlighters = new HashMap<PropertyTableHighlighter<T>, Double>(0);
            return newContext.getRowContext();
        }
    }

    /** Implementation of the immutable cell paint context. */
    private class ImmutableCellContext extends ImmutableRowContext implements CellPaintContext<T>
    {
        private ImmutableCellContext()
        {}

        @Override
        public CellPaintContext<T> clone()
        {
            // The result is bound to a copy, so later changes to this context's fields do not show
            // through it.
            return MutablePaintContext.this.clone().getCellContext();
        }

        /**
         * Each call wraps the previous deferred code, so the newest code runs first. Three calls
         * A, B, C run as C, B, A. Code registered through a clone's view goes to the clone's
         * deferredCode, not this one's.
         */
        public void afterTablePainted(final Runnable code)
        {
            final Runnable next = deferredCode;
            deferredCode = new Runnable()
                { public void run()
                    {
                        code.run();
                        if (next != null) {
                            next.run();
                        }
                    }
                };
        }

        public String getText()              { return text; }
        public JComponent getLink()          { return link; }
        public boolean isDisabled()          { return isDisabled.booleanValue(); }
        public boolean isFiniteValue()       { return isFiniteValue.booleanValue(); }
        public boolean isNonDefault()        { return isNonDefault.booleanValue(); }
        public boolean matchesSearch()       { return matchesSearch.booleanValue(); }
        public String getSearchText()        { return searchText; }
        public Rectangle2D getCellRect()     { return cellRect; }
        public int getColumnIndex()          { return columnIndex.intValue(); }
        public double getDataChangePhase()   { return dataChangePhase.doubleValue(); }
        public PropertyTableColumn<T> getColumn() { return column; }

        public CellPaintContext<T> withoutHighlight()
        {
            MutablePaintContext<T> newContext = MutablePaintContext.this.clone();
            newContext.highlighters = new HashMap<PropertyTableHighlighter<T>, Double>(0);
            return newContext.getCellContext();
        }
    }

    /**
     * Each instance has its own pair of views bound to it; clone() must rebuild them.
     */
    private ImmutableCellContext fCellContext;
    private ImmutableRowContext fRowContext;

    /** Code that should get executed after the table has been painted. */
    public Runnable deferredCode;

    /** Parent component. */
    public Component component;

    /** Graphics context for this pass. */
    public Graphics2D graphics;

    /** Value represented for the active row. */
    public T value;

    /** Rendered text of the active cell. */
    public String text;

    /** Link associated with the active cell, if any. */
    public JComponent link;

    /** Index of the active row. */
    public Integer rowIndex;

    /** Index of the active column. */
    public Integer columnIndex;

    /** Number of columns in the table. */
    public Integer columnCount;

    /** Index of the currently marked row, if any. */
    public Integer markedRowIndex;

    /** Rectangles of the cells in the active row, by column index. */
    public Converter<Integer, Rectangle2D> cellRects;

    /** Rectangle describing the entire active row. */
    public Rectangle2D rowRect;

    /** Rectangle describing the active cell. */
    public Rectangle2D cellRect;

    /** Column currently being painted. */
    public PropertyTableColumn<T> column;

    /** Nest level of the active row. */
    public Integer nestLevel;

    /** Phase of the row expansion animation. */
    public Integer expansionPhase;

    /** Height of a row within the table. */
    public Integer lineHeight;

    /** Phase of the value change animation. */
    public Double dataChangePhase;

    /**
     * Whether selecting expandable rows is allowed. See
     * {@link MutablePaintContext.ImmutableRowContext#isSelectingExandableRowsAllowed()}.
     */
    public Boolean isSelectingExpandableRowsAllowed;

    /**
     * Whether the row is disabled. See
     * {@link MutablePaintContext.ImmutableCellContext#isDisabled()}.
     */
    public Boolean isDisabled;

    /**
     * Whether the row is selected. See
     * {@link MutablePaintContext.ImmutableRowContext#isSelected()}.
     */
    public Boolean isSelected;

    /**
     * Whether the cell contains a non-default value. See
     * {@link MutablePaintContext.ImmutableCellContext#isNonDefault()}.
     */
    public Boolean isNonDefault;

    /**
     * Whether the cell's value is finite. See
     * {@link MutablePaintContext.ImmutableCellContext#isFiniteValue()}.
     */
    public Boolean isFiniteValue;

    /**
     * A text search is active and the cell's value matches it. See
     * {@link MutablePaintContext.ImmutableCellContext#matchesSearch()}.
     */
    public Boolean matchesSearch;

    /**
     * The search text that is currently entered for searching the table data. See
     * {@link MutablePaintContext.ImmutableCellContext#getSearchText()}.
     */
    public String searchText;

    /**
     * Whether the row is pressed. See
     * {@link MutablePaintContext.ImmutableRowContext#isPressed()}.
     */
    public Boolean isPressed;

    /**
     * Whether the row is expanded. See
     * {@link MutablePaintContext.ImmutableRowContext#isExpanded()}.
     */
    public Boolean isExpanded;

    /**
     * Whether the row is expandable. See
     * {@link MutablePaintContext.ImmutableRowContext#isExpandable()}.
     */
    public Boolean isExpandable;

    /**
     * Whether the row will always be displayed as a leaf node. See
     * {@link MutablePaintContext.ImmutableRowContext#isLeaf()}.
     */
    public Boolean isLeaf;

    /**
     * Whether the row has received focus. See
     * {@link MutablePaintContext.ImmutableRowContext#isFocused()}.
     */
    public Boolean isFocused;

    /** Currently active highlighters and their associated phases. */
    public Map<PropertyTableHighlighter<T>, Double> highlighters;

    public MutablePaintContext()
    {
        // Created once, so getRowContext and getCellContext always return the same live view
        // objects.
        fCellContext = new ImmutableCellContext();
        fRowContext = new ImmutableRowContext();
    }

    public RowPaintContext<T> getRowContext()
        { return fRowContext; }

    public CellPaintContext<T> getCellContext()
        { return fCellContext; }

    @Override
    public MutablePaintContext<T> clone()
        {
            try {
                @SuppressWarnings("unchecked")
                MutablePaintContext<T> copy = (MutablePaintContext<T>)super.clone();
                // super.clone copies the view references, which still point at the original's
                // fields. New views bound to the copy are needed so the copy reads its own fields.
                copy.fRowContext = copy.new ImmutableRowContext();
                copy.fCellContext = copy.new ImmutableCellContext();
                return copy;
            } catch (CloneNotSupportedException exception) {
                // Cannot occur because the class implements Cloneable; it is rethrown unchecked so
                // callers need no handler.
                throw new IllegalStateException(exception);
            }
        }
}

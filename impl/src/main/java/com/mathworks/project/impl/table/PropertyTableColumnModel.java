/*
 * Supplies a Swing TableColumnModel whose columns are fixed at construction, one TableColumn per
 * PropertyTableColumn, sized to fill the view component. When a column's width changes, a width
 * listener moves only the divider between that column and its right neighbor. setDividerLocation
 * moves one divider directly, and a component listener rescales every column in proportion to its
 * preferred width when the view is resized. Each path makes its width changes inside
 * withoutWidthReaction, so the width listener does not react to them, and then repaints the
 * header, the view and any cell editor. Proportional rescaling starts only after the first
 * setDividerLocation call has set fInitialized.
 */
package com.mathworks.project.impl.table;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** This class manages the columns of a PropertyTable */
public final class PropertyTableColumnModel<T> implements TableColumnModel
{
    /**
     * Owning table, called back in repaintComponents so an open cell editor follows column width
     * changes.
     */
    private final PropertyTable<T> fTable;

    /** The table columns */
    private final List<PropertyTableColumn<T>> fColumns;

    /** The Swing TableColumns */
    private final Vector<TableColumn> fTableColumns;

    /** The associated view component */
    private final JComponent fTableComponent;

    /** The component listener managing the internal table column sizes */
    private final ComponentListener fComponentListener;

    /**
     * Header to refresh on width changes; null until setHeader is called, and getTotalColumnWidth
     * reads its width, so it must be set before that call.
     */
    private JTableHeader fHeader;

    /** Whether changes to the underlying table columns are suppressed */
    private boolean fSuppressWidthListener;

    /** Whether the column model is fully initialized */
    private boolean fInitialized;

    /** Minimum size a table column should have. */
    private static final int MIN_COLUMN_WIDTH = 24;

    /** Constructor that creates the column models */
    PropertyTableColumnModel(PropertyTable<T> table,
                             List<PropertyTableColumn<T>> columns,
                             JComponent tableComponent)
    {
        fTable = table;
        fColumns = new ArrayList<PropertyTableColumn<T>>(columns);
        fTableColumns = new Vector<TableColumn>();
        for (int i = 0; i < fColumns.size(); i++)
        {
            // Model index i ties each TableColumn to the PropertyTableColumn at the same list
            // position; the width listener uses it to find the right-hand neighbor.
            final TableColumn column = new TableColumn(i);
            column.setMinWidth(MIN_COLUMN_WIDTH);
            column.addPropertyChangeListener(new PropertyChangeListener()
             {
                public void propertyChange(final PropertyChangeEvent event)
                 {
                    if (!fSuppressWidthListener && event.getPropertyName().equals("width"))
                     {
                        withoutWidthReaction(new Runnable()
                         {
                        public void run()
                         {
                                // Priority to left columns, move the divider between this column and the next one
                                final int deltaWidth = ((Integer) event.getNewValue()).intValue() -
                                                       ((Integer) event.getOldValue()).intValue();
                                // The last column has no right neighbor, so its width change is
                                // not compensated.
                                if (column.getModelIndex() < fColumns.size() - 1)
                                 {
                                    final TableColumn nextColumn = fTableColumns.
                                                get(column.getModelIndex() + 1);
                                    // Example: widening column 0 from 100 to 130 gives a delta of
                                    // 30; a neighbor 80 wide shrinks to 50, but a neighbor 40 wide
                                    // would drop to 10, under its minimum, so column 0 is set back
                                    // to 100 instead.
                                    if (nextColumn.getWidth() - deltaWidth < nextColumn.getMinWidth())
                                     {
                                        // column.getWidth() already holds the new width, so
                                        // subtracting the delta restores the old one.
                                        column.setWidth(column.getWidth() - deltaWidth);
                                    }
                                    else
                                     {
                                        nextColumn.setWidth(nextColumn.getWidth() - deltaWidth);
                                    }
                                }
                            }
                        });
                        repaintComponents();
                    }
                }
            });
            column.setHeaderValue(fColumns.get(i).getName());
            fTableColumns.add(column);
        }

        fTableComponent = tableComponent;
         // On view resize, gives each column the same share of the view width as its share of the
         // total preferred width; preferred widths 100 and 300 in a view 800 wide become 200 and
         // 600, with fractions rounded up by Math.ceil.
         fComponentListener = new ComponentAdapter()
         {
            public void componentResized(ComponentEvent e)
             {
                withoutWidthReaction(new Runnable()
                {
                    @Override
                    public void run()
                     {
                        // Skips rescaling until setDividerLocation has marked the model
                        // initialized; the repaint after this block still runs.
                        if (!fInitialized)
                        return;

                        double[] preferredRatios = new double[fTableColumns.size()];

                        double totalPreferredWidth = 0;
                        for (int i = 0; i < fTableColumns.size(); i++)
                        totalPreferredWidth += fTableColumns.get(i).getPreferredWidth();
                        for (int i = 0; i < fTableColumns.size(); i++)
                        preferredRatios[i] = fTableColumns.get(i).getPreferredWidth() / totalPreferredWidth;

                        for (int i = 0; i < fTableColumns.size(); i++)
                     {
                        double width = Math.ceil(preferredRatios[i] * fTableComponent.getWidth());
                            TableColumn column = fTableColumns.get(i);
                            // Preferred width is updated too, so the next resize starts from the
                            // same ratios.
                            column.setPreferredWidth((int) width);
                            column.setWidth((int) width);
                    }
                }
            });
                repaintComponents();
        }
    };

    // Removed again in dispose, which is the only way to detach the model from the view.
    fTableComponent.addComponentListener(fComponentListener);
    }

    public void dispose()
    {
        fTableComponent.removeComponentListener(fComponentListener);
    }

    public void setHeader(JTableHeader header)
     {
        this.fHeader = header;
    }

    /**
     * Moves the divider right of column index to xPosition by resizing that column and the next,
     * keeping the next column's right edge fixed; index + 1 must be a valid column. Example:
     * widths 100, 200, 300 and setDividerLocation(0, 150): the fixed edge is 299, column 0 becomes
     * 150, its divider becomes 149, and column 1 becomes 299 - 149 = 150.
     */
    public void setDividerLocation(final int index, final int xPosition)
     {
        withoutWidthReaction(new Runnable()
         {
        public void run()
         {
                // Set the column widths
                final int nextDividerLocation = index < fTableColumns.size() - 2 ?
                        getDividerLocation(index + 1) : fTableComponent.getWidth() - 1;
                // The right edge of column index + 1 was read before any width changed; when that
                // column is the last one, the edge is the view width minus one.
                fTableColumns.get(index).setWidth(xPosition - (index == 0 ? 0 : getDividerLocation(index - 1)));
                // Preferred widths follow the new widths so a later view resize keeps these
                // proportions.
                fTableColumns.get(index).setPreferredWidth(fTableColumns.get(index).getWidth());
                fTableColumns.get(index + 1).setWidth(nextDividerLocation - getDividerLocation(index));
                fTableColumns.get(index + 1).setPreferredWidth(fTableColumns.get(index + 1).getWidth());

            fSuppressWidthListener = false;
                // fInitialized is set later on the event thread, so resize events already queued
                // still skip proportional rescaling.
                SwingUtilities.invokeLater(new Runnable() {public void run() {fInitialized = true;}});
        }
    });

        repaintComponents();
    }

    /**
     * Returns the x of the last pixel of column index, the sum of widths up to and including it
     * minus one; for the last column it returns the view width instead. Widths 100 and 200 with
     * index 0 give 99.
     */
    public int getDividerLocation(int index)
     {
        int position = 0;
        if (index == fTableColumns.size() - 1)
        {
            return fTableComponent.getWidth();
        }
        else
        {
            for (int i = 0; i <= index; i++)
                position += fTableColumns.get(i).getWidth();
            return position - 1;
        }
    }

    private void repaintComponents()
     {
        if (fHeader != null)
         {
            fHeader.revalidate();
            fHeader.repaint();
        }

        // Keeps an open cell editor aligned with the new column bounds.
        fTable.updateCellEditorBounds();
        fTableComponent.revalidate();
        fTableComponent.repaint();
    }

    /**
     * Runs updater with the width listener suppressed and restores the earlier flag afterwards,
     * even if updater throws; a nested call therefore leaves suppression on for its caller.
     */
    private void withoutWidthReaction(Runnable updater)
     {
        boolean supprimeWidthListener = fSuppressWidthListener;
        fSuppressWidthListener = true;
        try
        {
            updater.run();
        }
        finally
         {
            // Do not reenable the listeners if they were already suppressed
            if (!supprimeWidthListener)
                fSuppressWidthListener = false;
        }
    }

    /**
     * Columns are fixed at construction, so adding, removing and selection changes throw.
     */
    public void addColumn(TableColumn tableColumn)
        { throw new UnsupportedOperationException(); }

    public void removeColumn(TableColumn tableColumn)
        { throw new UnsupportedOperationException(); }

    /**
     * Unlike the other mutators, this one does nothing instead of throwing.
     */
    public void moveColumn(int i, int i1)
        { }//Unsupported Operation

    public void setColumnMargin(int i)
        { throw new UnsupportedOperationException(); }

    public int getColumnCount()
        { return fTableColumns.size(); }

    public Enumeration<TableColumn> getColumns()
        { return fTableColumns.elements(); }

    public int getColumnIndex(Object o)
        { throw new UnsupportedOperationException(); }

    public TableColumn getColumn(int i)
        { return fTableColumns.get(i); }

    public int getColumnMargin()
        { return 0; }

    /**
     * Sums widths from the left and returns the first column whose right edge lies past position;
     * with widths 100 and 200, x 99 gives 0, x 100 gives 1, and x 300 or more gives -1.
     */
    public int getColumnIndexAtX(int position)
     {
        int columnPosition = 0;
        for (int columnIndex = 0; columnIndex < fTableColumns.size(); columnIndex++)
        {
            columnPosition += fTableColumns.get(columnIndex).getWidth();
            if (columnPosition > position)
                return columnIndex;
        }
        return -1;
    }

    public int getTotalColumnWidth()
        { return fHeader.getWidth(); }//The total column width is the whole width of the table, all columns fill the space exactly

    public void setColumnSelectionAllowed(boolean b)
        { throw new UnsupportedOperationException(); }

    public boolean getColumnSelectionAllowed()
        { return false; }

    public int[] getSelectedColumns()
        { return null; }//We don't have any selected columns outside the model columns, the table selection model is enough

    public int getSelectedColumnCount()
        { return 0; }

    public void setSelectionModel(ListSelectionModel listSelectionModel)
        { throw new UnsupportedOperationException(); }

    /**
     * Returns a new empty model on each call, so selections made on it are not kept.
     */
    public ListSelectionModel getSelectionModel()
        { return new DefaultListSelectionModel(); }

    /**
     * Listeners are neither stored nor notified.
     */
    public void addColumnModelListener(TableColumnModelListener tableColumnModelListener) {}

    public void removeColumnModelListener(TableColumnModelListener tableColumnModelListener) {}
}

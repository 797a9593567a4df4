/*
 * Tracks the selected row indices and the single focused row of a table, turning plain, toggling
 * and extending mouse presses and navigation keys into selection changes and firing a change event
 * after each. Rows are checked against the selectable predicate before they join the selection,
 * and -1 means no focused row. An extending press or key creates an Expansion anchored at the
 * focused row; it records the rows it added, so walking back toward the anchor removes them again.
 */
package com.mathworks.project.impl.table;

import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectionModel
{
    private final Predicate<Integer> fSelectable;
    private final Set<Integer> fSelectedRows;
    private final MulticastChangeListener fChangeListeners;
    private boolean fAllowSelect;
    private boolean fAllowMultiselect;
    /**
     * Non-null only during a run of extending presses or keys; the first one creates it from the
     * current focus, and any press or key without the extend flag drops it, even while selection
     * is disabled.
     */
    private Expansion fExpansion;
    private int fFocusedRow;
    
    
    private class Expansion
    {
        private final Set<Integer> fAddedRows;
        private final int fAnchorRow;
        /**
         * Row toggled last, or -1; a walk continuing in the same direction starts on this row and
         * skips it once instead of undoing it.
         */
        private int fTail = -1;
        private int fDirection;
        
        Expansion()
        {
            this.fAddedRows = new HashSet<Integer>();
            fAnchorRow = fFocusedRow;
        }
        
        public int getAnchorRow()
        {
            return fAnchorRow;
        }
        
        /**
         * Distance from the anchor to the focus before a walk; a walk stops on its target without
         * toggling it when the target lies nearer the anchor than this, so that row stays
         * selected.
         */
        public int getDistance()
        {
            return Math.abs(fFocusedRow - fAnchorRow);
        }
        
        /**
         * Returns true when the row is skipped as the tail, is the anchor, or is newly selected,
         * and false when it is deselected or not selectable. Example: with anchor 2, walking down
         * selects 3 and 4; a walk back in direction -1 clears the tail, so 4 is deselected.
         */
        public boolean toggle(int direction, Integer row)
        {
            if (direction != fDirection)
            {
                fTail = -1;
            }
            
            if (row == fTail)
            {
                fTail = -1;
                return true;
            }
            else if (fSelectable.accept(row))
            {
                fTail = row;
                fDirection = direction;
                // A walk never adds or removes the anchor row.
                if (row == fAnchorRow)
                {
                    return true;
                }
                else if (fAddedRows.add(row))
                {
                    fSelectedRows.add(row);
                    return true;
                }
                else
                {
                    fAddedRows.remove(row);
                    fSelectedRows.remove(row);
                }
            }
            
            return false;
        }
    }
    
    
    public SelectionModel(Predicate<Integer> selectable)
    {
        this.fSelectable = selectable;
        this.fSelectedRows = new HashSet<Integer>();
        this.fChangeListeners = new MulticastChangeListener();
        fFocusedRow = -1;
        
        // Default to true
        fAllowSelect = true;
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        fChangeListeners.addChangeListener(listener);
    }
    
    public void removeChangeListener(ChangeListener listener)
    {
        fChangeListeners.removeChangeListener(listener);
    }
    
    public int getFocusedRow()
    {
        return fFocusedRow;
    }
    
    /**
     * Prefers the focused row when it is selected; otherwise returns whichever element the hash
     * set yields first, which follows no row order.
     */
    public int getSelectedRow()
    {
        if (fSelectedRows.isEmpty())
        {
            return -1;
        }
        else if (fSelectedRows.contains(fFocusedRow))
        {
            return fFocusedRow;
        }
        return fSelectedRows.iterator().next();
    }
    
    public Set<Integer> getSelectedRows()
    {
        // Sorted copy, so callers iterate in row order and cannot change the model through it.
        return new TreeSet<Integer>(fSelectedRows);
    }
    
    public int getSelectedRowCount()
    {
        return fSelectedRows.size();
    }
    
    public void setAllowSelect(boolean allowSelect)
    {
        this.fAllowSelect = allowSelect;
        if (!fAllowSelect)
        {
            fFocusedRow = -1;
            fSelectedRows.clear();
        }
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }
    
    public void setAllowMultiselect(boolean allowMultiselect)
    {
        fAllowMultiselect = allowMultiselect;
    }

    public boolean isSelected(int row)
    {
        return fSelectedRows.contains(row);
    }
    
    public boolean isFocused(int row)
    {
        return row == fFocusedRow;
    }
    
    public void clearSelection()
    {
        if (!fAllowSelect) return;
        
        fSelectedRows.clear();
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }
    
    public void selectAll(int rowCount)
    {
        if (!fAllowSelect) return;
        
        // Without multiselect nothing changes and no event fires; focus ends on the last
        // selectable row below rowCount.
        if (fAllowMultiselect)
        {
            for (int i = 0; i < rowCount; i++)
            {
                if (fSelectable.accept(i))
                {
                    fSelectedRows.add(i);
                    fFocusedRow = i;
                }
            }
            
            fChangeListeners.stateChanged(new ChangeEvent(this));
        }
    }
    
    public void select(int row)
    {
        // Replaces the whole selection with one row and focuses it; a negative or unselectable
        // row, or a disabled model, changes nothing.
        if (!fAllowSelect || row < 0 || !fSelectable.accept(row)) return;
        
        fSelectedRows.clear();
        fSelectedRows.add(row);
        fFocusedRow = row;
        
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }
    
    public void structureChanged(int rowCount)
    {
        if (!fAllowSelect) return;
        
        for (Iterator<Integer> ii = fSelectedRows.iterator(); ii.hasNext();)
        {
            Integer row = ii.next();
            if (row >= rowCount || !fSelectable.accept(row))
            {
                ii.remove();
            }
        }
        
        // Steps focus downward until the predicate accepts it, jumping to rowCount - 1 first when
        // focus is beyond rowCount. Example: focus 10, rowCount 5 gives min(9, 4) = 4; if 4 is not
        // selectable, 3 is tried.
        while (fFocusedRow > rowCount || !fSelectable.accept(fFocusedRow))
        {
            fFocusedRow = Math.min(fFocusedRow - 1, rowCount - 1);
        }
        
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    public void mousePressed(int row, boolean toggle, boolean extend)
    {
        if (!extend)
        {
            fExpansion = null;
        }
        
        if (!fAllowSelect)
        {
            return;
        }
        
        // A plain press replaces the selection; toggle and extend presses build on it.
        if (!toggle && !extend)
        {
            fSelectedRows.clear();
        }
        
        if (toggle && fSelectedRows.contains(row))
        {
            // Get rid of selection of row that has already been added
            fSelectedRows.remove(row);
        }
        else if (extend && fAllowMultiselect)
        {
            // The first extension of the selection establishes the anchor
            if (fExpansion == null)
            {
                fExpansion = new Expansion();
            }

            // Walks from focus to the pressed row, toggling each row on the way. Example: after
            // extending from anchor 2 down to 5, a press on 3 gives distance 3; rows 5 and 4 are
            // deselected and the walk stops on 3 untoggled, since 1 < 3.
            int dir = row < fFocusedRow ? -1 : 1;
            int distance = fExpansion.getDistance();
            for (int i = fFocusedRow; !(i == row &&
                            Math.abs(i - fExpansion.getAnchorRow()) < distance); i+= dir)
            {
                if (i >= 0)
                {
                    // Toggle the inclusion of the row
                    fExpansion.toggle(dir, i);
                }
                if (i == row) break;
            }
        }
        else
        {
            if (!fAllowMultiselect)
            {
                // Only one row may be selected at a time
                fSelectedRows.clear();
            }
            
            if (fSelectable.accept(row))
            {
                fSelectedRows.add(row);
            }
        }
        // Focus moves only onto a selectable row, even if that row was just deselected by
        // toggling.
        if (fSelectable.accept(row))
        {
            // Move the focus to the pressed row
            fFocusedRow = row;
        }
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Example: focus 3, delta 1, row 4 unselectable and row 5 selectable; the skip loop raises
     * delta to 2, so next is 5.
     */
    public void navigationKeyPressed(int maxRow, int delta, boolean isUpDown, boolean extend)
    {
        // Discard any ongoing selection extension
        if (!extend)
        {
            fExpansion = null;
        }
            
        if (!fAllowSelect) return;
        
        if (delta == 0) return;
        
        // Skip over rows that cannot be selected
        while (!fSelectable.accept(fFocusedRow + delta) && fFocusedRow + delta >= 0
                        && fFocusedRow + delta < maxRow)
        {
            delta += delta < 0 ? -1 : 1;
        }
        
        // Step back toward the focused row until a selectable row is found
        int next = Math.min(Math.max(0, fFocusedRow + delta), maxRow);
        // When the skip ran past the last row, next is clamped to 0..maxRow and pulled back one
        // row at a time; with no selectable row in between it ends on the focused row.
        while (!fSelectable.accept(next) && next != fFocusedRow)
        {
            delta += delta < 0 ? 1 : -1;
            next = fFocusedRow + delta;
        }

        if (extend && fAllowMultiselect)
        {
            // The first extension of the selection establishes the anchor
            if (fExpansion == null)
            {
                fExpansion = new Expansion();
            }
            final int direction = delta < 0 ? -1 : 1;
            final int distance = fExpansion.getDistance();
            // Moves focus itself one row at a time, toggling each row, with the same stop rule as
            // an extending mouse press.
            while (!(fFocusedRow == next &&
                            Math.abs(fFocusedRow - fExpansion.getAnchorRow()) < distance))
            {
                fExpansion.toggle(direction, fFocusedRow);
                if (fFocusedRow == next)
                {
                    break;
                }
                fFocusedRow += direction;
            }
        }
        else if (next >= 0 && next < maxRow)
        {
            fFocusedRow = next;
            // Except on Macintosh, plain up and down keys only move focus and keep the selection;
            // other keys select just the new focused row.
            if (!isUpDown || PlatformInfo.isMacintosh())
            {
                fSelectedRows.clear();
                fSelectedRows.add(fFocusedRow);
            }
        }
        
        fChangeListeners.stateChanged(new ChangeEvent(this));
    }
}

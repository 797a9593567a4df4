/*
 * Keeps a tree of PropertyTableNode rows and shows it to a table as a flat list of visible rows,
 * fRows, in display order. Expanding a row inserts its children right after it, and collapsing a
 * row removes its whole visible subtree. Cell text, links, enablement and finiteness come from the
 * row's node and the matching PropertyTableColumn. Sorting and searching rebuild fRows; a
 * non-empty search swaps in filtered copies of the nodes and keeps the unfiltered list in
 * fBackupRows until the text is cleared. Changes to the visible rows are announced to the
 * registered ChangeListeners.
 */
package com.mathworks.project.impl.table;

import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * PropertyTableModel is the basic model class that sits at the heart of a PropertyTable.
 * 
 * PropertyTableModel is composed of the following parts:
 * <ul>
 * <li> Columns - the set of columns that appear in the table
 * <li> Rows - the set of data rows that appear in the table, each of which can be expanded or collapsed
 * </ul>
 *
 * The rows are all represented with a PropertyTableNode.  The column types
 * are represented with a PropertyTableColumn which defines how each cell in a column is displayed.
 * PropertyTableColumn is a generic data type, and can handle any object type that is passed in.
 *
 * Data is displayed in an expandable tree structure, by hierarchically organizing the rows.
 *
 *
 * @param <T> The data type manipulated by each cell in the table
 */
public class PropertyTableModel<T>
{
    /**
     * Visible rows only, in display order; every public row index points into this list, so an
     * index shifts whenever rows are expanded, collapsed, added or removed.
     */
    private final List<PropertyTableNode<T>> fRows;
    private final List<PropertyTableColumn<T>> fColumns;
    /**
     * Link components cached per column and cell value; getColumnLink adds entries and nothing in
     * this class removes them.
     */
    private final Map<LinkKey<T>, JComponent> fLinks;
    private final MulticastChangeListener fListeners;
    private final Runnable fDisposer;
    private final Predicate<T> fEnabledPredicate;
    private final PropertyTableSearchPredicate<T> fSearchPredicate;
    /**
     * Row list saved when a search starts; it is non-null exactly while filtered copies are shown.
     */
    private List<PropertyTableNode<T>> fBackupRows;
    private String fSearchText;

    public PropertyTableModel(List<? extends PropertyTableColumn<T>> columns,
                              List<PropertyTableNode<T>> rows)
    {
        // With this default search predicate no value ever matches, so any non-empty search text
        // leaves no rows visible.
        this(columns, new PropertyTableSearchPredicate<T>()
        {
            public boolean accept(T value, String searchText)
            {
                return false;
            }
        }, rows);
    }

    public PropertyTableModel(List<? extends PropertyTableColumn<T>> columns,
                              PropertyTableSearchPredicate<T> searchPredicate,
                              List<PropertyTableNode<T>> rows)
    {
        // Defaults: disposing does nothing, and every cell counts as enabled.
        this(columns, new Runnable()
        {
            public void run()
            {
            }
        }, new Predicate<T>()
        {
            public boolean accept(T value)
            {
                return true;
            }
        }, searchPredicate, rows);
    }

    public PropertyTableModel(List<? extends PropertyTableColumn<T>> columns,
                              Runnable disposer,
                              Predicate<T> enabledPredicate,
                              PropertyTableSearchPredicate<T> searchPredicate,
                              List<PropertyTableNode<T>> rows)
    {
        // Both lists are copied, so later changes to the caller's lists do not alter the model.
        fColumns = new ArrayList<PropertyTableColumn<T>>(columns);
        fLinks = new HashMap<LinkKey<T>, JComponent>();
        fListeners = new MulticastChangeListener();
        fDisposer = disposer;
        fEnabledPredicate = enabledPredicate;
        fSearchPredicate = searchPredicate;

        fRows = new ArrayList<PropertyTableNode<T>>(rows);
    }

    public void setRootLevelRows(List<PropertyTableNode<T>> rows)
    {
        fRows.clear();
        fRows.addAll(rows);
        // Drops any saved pre-search rows, so clearing the search later cannot bring back the rows
        // replaced here.
        fBackupRows = null;
        fListeners.stateChanged(new ChangeEvent(this));
    }

    public void dispose()
    {
        fDisposer.run();
    }

    public void addChangeListener(ChangeListener listener)
    {
        fListeners.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        fListeners.removeChangeListener(listener);
    }

    public void fireChange()
    {
        fListeners.stateChanged(new ChangeEvent(this));
    }

    public List<PropertyTableColumn<T>> getColumns()
    {
        return new ArrayList<PropertyTableColumn<T>>(fColumns);
    }

    public PropertyTableColumn<T> getColumn(int col)
    {
        return fColumns.get(col);
    }

    public boolean isColumnEditable(int col)
    {
        PropertyTableColumn<T> column = fColumns.get(col);
        return column.isEditable();
    }

    public int getRowCount()
    {
        return fRows.size();
    }

    public int getColumnCount()
    {
        return fColumns.size();
    }

    public String getColumnText(int row, int col)
    {
        // An out-of-range row gives an empty string rather than an exception.
        if (!isValidRow(row)) {
            return "";
        }

        PropertyTableNode<T> node = fRows.get(row);
        // Group rows hold no values; their label is shown in column 0 and the other columns are
        // blank.
        if (!node.isLeaf()) {
            String text = node.getGroupLabel();
            return col == 0 ? text : "";
        } else {
            // The node maps the column to one of its values, so columns 0 and 1 both read the
            // first value.
            return fColumns.get(col).getText(node.getValue(col));
        }
    }

    public PropertyTableDecorator<T> getColumnDecorator(int col)
    {
        PropertyTableColumn<T> column = fColumns.get(col);
        return column.getDecorator();
    }

    public JComponent getColumnLink(int row, int col)
    {
        if (!isValidRow(row)) {
            return null;
        }

        PropertyTableNode<T> node = fRows.get(row);
        if (!node.isLeaf()) {
            return null;
        }

        T value = node.getValue(col);
        PropertyTableColumn<T> column = fColumns.get(col);
        LinkKey<T> key = new LinkKey<T>(column, value);

        // Each (column, value) pair gets its link component created once; later calls, and equal
        // values in the same column, return that same component.
        if (!fLinks.containsKey(key)) {
            JComponent link = column.createLink(value);
            fLinks.put(key, link);
        }

        return fLinks.get(key);
    }

    /**
     * Sorts the visible top-level rows and then each node's children, recursively, and rebuilds
     * the visible rows in the new order.
     */
    public void sort(final int columnIndex, final boolean descending, final boolean leafOnly)
    {
        // Roots are the visible rows whose parent is not itself visible, so this works on the
        // normal view and on search results alike.
        List<PropertyTableNode<T>> roots = new ArrayList<PropertyTableNode<T>>();
        for (PropertyTableNode<T> node : fRows) {
            if (!fRows.contains(node.getParent())) {
                roots.add(node);
            }
        }
        // Sorts the root list in place and recurses into children; children are reordered inside
        // the nodes, while the root order exists only in this list.
        sort(null, roots, fColumns.get(columnIndex), columnIndex, descending, leafOnly);
        // The visible rows are rebuilt from the sorted tree: each root, then depth-first the
        // descendants of its expanded nodes.
        fRows.clear();
        for (PropertyTableNode<T> root : roots) {
            addVisibleRows(root, fRows);
        }
        fireChange();
    }

    /**
     * Pre-order walk that does not descend below collapsed nodes, giving the same rows that
     * expanding with setExpanded would have inserted.
     */
    private void addVisibleRows(PropertyTableNode<T> node, List<PropertyTableNode<T>> rows)
    {
        rows.add(node);
        if (node.isExpanded()) {
            for (PropertyTableNode<T> child : node.getChildren()) {
                addVisibleRows(child, rows);
            }
        }
    }

    private void sort(final PropertyTableNode<T> parent,
                      final List<PropertyTableNode<T>> children,
                      final PropertyTableColumn<T> columnOrderedBy,
                      final int columnIndex,
                      final boolean descending,
                      final boolean leafOnly)
    {
        if (children.isEmpty()) {
            return;
        }

        // With leafOnly, a level where any child has children of its own keeps its order, and only
        // deeper levels are sorted.
        boolean hasMixedChildren = false;
        if (leafOnly) {
            for (PropertyTableNode<T> child : children) {
                if (!child.getChildren().isEmpty()) {
                    hasMixedChildren = true;
                    break;
                }
            }
        }

        if (!hasMixedChildren) {
            Collections.sort(children, new Comparator<PropertyTableNode<T>>()
            {
                public int compare(PropertyTableNode<T> first, PropertyTableNode<T> second)
                {
                    T firstDatum = first.getValue(columnIndex);
                    T secondDatum = second.getValue(columnIndex);
                    // The column defines ascending order; negating the result reverses it for a
                    // descending sort.
                    int result = columnOrderedBy.compareForAscendingSort(firstDatum, secondDatum);
                    return descending ? -result : result;
                }
            });
            if (parent != null) {
                // A visible parent is collapsed before its children are replaced, so its old
                // descendant rows leave fRows. It is then re-expanded so they come back in the new
                // order. Expanded children closed this way are marked to reopen with their parent,
                // so nested expansion survives the sort.
                int parentIndex = fRows.indexOf(parent);
                boolean wasExpanded = false;
                if (parentIndex >= 0) {
                    wasExpanded = isExpanded(parentIndex);
                    setExpanded(parentIndex, false);
                }

                // Writes the sorted list back into the node; the caller passes a copy because
                // getChildren returns a read-only view.
                parent.setChildren(children);

                if (parentIndex >= 0 && wasExpanded) {
                    setExpanded(parentIndex, true);
                }
            }
        }

        // Iterates over a copy. The top level walks the root list, not fRows, which re-expanding a
        // parent changes.
        for (PropertyTableNode<T> child : new ArrayList<PropertyTableNode<T>>(children)) {
            sort(child, new ArrayList<PropertyTableNode<T>>(child.getChildren()), columnOrderedBy, columnIndex, descending, leafOnly);
        }
    }

    public void replaceRow(int row, PropertyTableNode<T> replacement)
    {
        // Collapsing first takes the old node's visible descendants out of fRows, so the
        // replacement appears collapsed.
        setExpanded(row, false);
        PropertyTableNode<T> old = fRows.get(row);
        if (old.getParent() != null) {
            // replaceChild also points the replacement at this parent and recomputes its nest
            // level.
            old.getParent().replaceChild(old, replacement);
        }
        fRows.set(row, replacement);
        fireChange();
    }

    public int addRootLevel(T value)
    {
        // Adds a parentless one-value leaf, which has nest level 1, at the end of the visible rows
        // and returns its index.
        fRows.add(new PropertyTableNode<T>(null, false, Arrays.asList(value)));
        fireChange();
        return fRows.size() - 1;
    }

    public int addChild(int row, T value)
    {
        // The parent is expanded first so its existing children are visible before the new row is
        // placed among them; the node constructor has already appended the child to the parent's
        // list.
        setExpanded(row, true);

        PropertyTableNode<T> parent = fRows.get(row);
        PropertyTableNode<T> child = new PropertyTableNode<T>(parent, false, Arrays.asList(value));
        int insertionPoint = row + 1;
        // Skips consecutive rows whose parent is this node; for example, a parent at row 3 with
        // visible children at rows 4 and 5 gives insertion point 6.
        while (insertionPoint < fRows.size() && fRows.get(insertionPoint).getParent() == parent) {
            ++insertionPoint;
        }
        fRows.add(insertionPoint, child);
        fireChange();
        return insertionPoint;
    }

    public int addChildBelow(int row, T value)
    {
        PropertyTableNode<T> node = fRows.get(row);
        PropertyTableNode<T> parent = node.getParent();
        // The parent is expanded so the node's siblings are visible; the new node goes right after
        // the node both in the parent's children and in fRows, hence row + 1.
        setExpanded(fRows.indexOf(parent), true);
        PropertyTableNode<T> newNode = parent.addBelow(node, value);
        fRows.add(row + 1, newNode);
        fireChange();
        return row + 1;
    }

    public void remove(int row)
    {
        // Collapsing first removes the node's visible descendants from fRows before the row itself
        // is dropped.
        setExpanded(row, false);
        PropertyTableNode<T> toRemove = fRows.get(row);
        fRows.remove(row);
        if (toRemove.getParent() != null) {
            // Detaching the node from its parent keeps a later expansion of that parent from
            // showing it again.
            toRemove.getParent().removeChild(toRemove);
        }
        fireChange();
    }

    public PropertyTableNode<T> getParent(int row)
    {
        return fRows.get(row).getParent();
    }

    /**
     * This is used for the map that caches the links so that they don't get recreated every time they are requested
     */
    private static class LinkKey<T>
    {
        private final PropertyTableColumn<T> fColumn;
        private final T fValue;

        LinkKey(PropertyTableColumn<T> column, T value)
        {
            fColumn = column;
            fValue = value;
        }

        /**
         * Keys match when both value and column are equal; the hash adds both hashes, so equal
         * keys hash alike.
         */
        public boolean equals(Object other)
        {
            return other instanceof LinkKey
                    && fValue.equals(((LinkKey) other).fValue)
                    && fColumn.equals(((LinkKey) other).fColumn);
        }

        public int hashCode()
        {
            return fValue.hashCode() + fColumn.hashCode();
        }
    }

    public String getColumnName(int col)
    {
        return fColumns.get(col).getName();
    }

    public boolean isPrimaryGroupHeader(int row)
    {
        if (!isValidRow(row)) {
            return false;
        }
        PropertyTableNode<T> node = fRows.get(row);
        return node.isPrimaryGroupNode();
    }

    public boolean isLeaf(int row)
    {
        return isValidRow(row) && fRows.get(row).isLeaf();
    }

    public List<T> getAllData()
    {
        List<T> result = new LinkedList<T>();
        for (PropertyTableNode<T> node : fRows) {
            // Starts from each visible row whose parent is not visible and walks its full subtree,
            // collapsed parts included, collecting values depth-first; group nodes add nothing
            // because they hold no values.
            if (!fRows.contains(node.getParent())) {
                getAllData(node, result);
            }
        }
        return result;
    }

    private void getAllData(PropertyTableNode<T> node, List<T> result)
    {
        for (T value : node.getColumnValues()) {
            result.add(value);
        }

        for (PropertyTableNode<T> child : node.getChildren()) {
            getAllData(child, result);
        }
    }

    public T getValue(int row, int col)
    {
        // An out-of-range row gives null rather than an exception.
        if (row < 0 || row >= fRows.size()) {
            return null;
        }

        return fRows.get(row).getValue(col);
    }

    public boolean isFinite(final int row, final int col)
    {
        // Only leaf rows can be finite, and either the node or its column being finite is enough.
        return isLeaf(row) &&
               (fRows.get(row).isFinite()
               || fColumns.get(col).isFinite());
    }

    public boolean isEnabled(int row, int col)
    {
        PropertyTableNode<T> node = fRows.get(row);
        // A group row counts as enabled when at least one leaf below it has an enabled value; for
        // a leaf, the enabled predicate decides on the cell value.
        if (!node.isLeaf()) {
            return hasAnyEnabledDescendants(node);
        }

        T value = getValue(row, col);
        return fEnabledPredicate.accept(value);
    }

    public boolean isExpandable(int row)
    {
        // True whenever the node has children, whether or not it is expanded.
        return !fRows.get(row).getChildren().isEmpty();
    }

    public boolean isExpanded(int row)
    {
        return isValidRow(row) && fRows.get(row).isExpanded();
    }

    public void expandAll()
    {
        // fRows.size() is read on every pass, so children inserted by expanding a row are visited
        // next and expanded too, which leaves the whole tree open.
        for (int i = 0; i < fRows.size(); ++i) {
            if (isExpandable(i)) {
                setExpanded(i, true);
            }
        }
    }

    public void setExpanded(int row, boolean expanded)
    {
        // Public calls count as user actions, which clears a node's flag to reopen with its
        // parent.
        setExpanded(row, expanded, true);
    }

    public int getNestLevel(int row)
    {
        return fRows.get(row).getNestLevel();
    }

    public String getSearchText()
    {
        return fSearchText;
    }

    public boolean matchesSearch(int row)
    {
        // Only leaf rows can match, and only while non-empty search text is set.
        return fSearchText != null
                && ! fSearchText.isEmpty()
                && fRows.get(row).isLeaf()
                && fRows.get(row).hasMatchingText(fSearchPredicate, fSearchText);
    }

    public void setSearchText(final String searchText)
    {
        fSearchText = searchText;
        // Clearing the text during a search restores the saved rows; clearing it when no search is
        // active only stores the value and fires no event.
        if ((searchText == null || searchText.length() == 0) && fBackupRows != null) {
            fRows.clear();
            fRows.addAll(fBackupRows);
            fBackupRows = null;
            fListeners.stateChanged(new ChangeEvent(this));
        } else if (searchText != null && searchText.length() > 0) {
            // The unfiltered list is saved once, at the first non-empty text, so each later text
            // filters the original rows rather than the previous result.
            if (fBackupRows == null) {
                fBackupRows = new ArrayList<PropertyTableNode<T>>(fRows);
                expandAll();
            }

            fRows.clear();
            for (PropertyTableNode<T> node : fBackupRows) {
                // Only true roots are copied, and copyMatching brings in their matching
                // descendants, collapsed or not.
                if (node.getParent() == null) {
                    PropertyTableNode<T> copy = copyMatching(null, node, searchText);
                    if (copy != null) {
                        fRows.add(copy);
                    }
                }
            }
            // The copies start collapsed, so expanding all of them makes every match visible.
            expandAll();
            fListeners.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Children are copied first, and each copy attaches itself to its parent. A node is kept if
     * its own values match or if some child survived; otherwise it detaches from its parent and
     * returns null. For example, group G with leaves a (matching) and b (not matching) yields a
     * copy of G that holds only a. Group nodes have no values, so they survive only through
     * matching descendants.
     */
    private PropertyTableNode<T> copyMatching(PropertyTableNode<T> parent, PropertyTableNode<T> toCopy, String searchText)
    {
        PropertyTableNode<T> copy = new PropertyTableNode<T>(parent, toCopy);
        for (PropertyTableNode<T> child : toCopy.getChildren()) {
            copyMatching(copy, child, searchText);
        }

        if (copy.hasMatchingText(fSearchPredicate, searchText) || ! copy.getChildren().isEmpty()) {
            return copy;
        }

        if (parent != null) {
            parent.removeChild(copy);
        }

        return null;
    }

    private void setExpanded(int row, boolean expanded, boolean mayEscalate)
    {
        PropertyTableNode<T> node = fRows.get(row);
        // Nothing changes when the row already has the requested state, but listeners are still
        // notified.
        if (expanded != node.isExpanded()) {
            node.setExpanded(expanded, mayEscalate);
            if (!expanded) {
                // Collapsing removes the row just below this one once per child. Each such row is
                // collapsed first, so its own visible descendants go before it. Nested rows are
                // collapsed with mayEscalate false, so rows that were open are marked to reopen.
                for (int i=0; i < node.getChildren().size(); ++i) {
                    setExpanded(row + 1, false, false);
                    fRows.remove(row + 1);
                }
            } else {
                int i = 0;
                for (PropertyTableNode<T> child : node.getChildren()) {
                    // Children are inserted one after another below the row. A child marked to
                    // reopen is expanded at once, and i advances by the rows that adds. For
                    // example, row 2 has children A and B, and A reopens with two children: A goes
                    // to 3, its children to 4 and 5, i becomes 3, and B lands at 6.
                    fRows.add(row + 1 + i++, child);
                    if (child.isExpandedOnParentExpand()) {
                        int size = fRows.size();
                        setExpanded(row + 1 + i - 1, true, false);
                        i += fRows.size() - size;
                    }
                }
            }
        }
        // Fires on every call, including nested calls and calls that changed nothing.
        fireChange();
    }

    private boolean isValidRow(int row)
    {
        return (row >= 0 && row < fRows.size());
    }

    private boolean hasAnyEnabledDescendants(PropertyTableNode<T> node)
    {
        for (PropertyTableNode<T> child : node.getChildren()) {
            if (child.isLeaf()) {
                // Column 0 is skipped because the node maps columns 0 and 1 to the same first
                // value.
                for (int i = 1; i < fColumns.size(); ++i) {
                    T value = child.getValue(i);
                    if (fEnabledPredicate.accept(value)) {
                        return true;
                    }
                }
            } else {
                if (hasAnyEnabledDescendants(child)) {
                    return true;
                }
            }
        }

        return false;
    }
}

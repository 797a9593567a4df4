/*
 * Exposes a ListSelectionModel through the TreeSelectionModel interface, using two supplied
 * converters to map tree paths to list rows and back. Path mutators convert each path to a row and
 * change one-row intervals, skipping paths that map to -1. Path and row queries scan from the
 * minimum to the maximum selected index. Tree selection listeners are wrapped in adapters that
 * rebuild tree events from list events. Row-mapper and property-change methods throw
 * UnsupportedOperationException.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.util.Converter;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Converts a list selection model to a tree selection model. Makes assumptions that:
 * <br/> * the list is backed at any moment with tree paths.
 * <br/> * the lead selection index in the list maps to the lead selection path in the tree model.
 */
class SelectionModelAdapter implements TreeSelectionModel {

    private final ListSelectionModel fListSelectionModel;
    private final Converter<TreePath,Integer> fPathToRowConverter;
    private final Converter<Integer,TreePath> fRowToPathConverter;

    /**
     * Creates a new {@code SelectionModelAdapter} instance.
     *
     * @param listSelectionModel the list model to link into this tree
     *                           selection interface.
     * @param pathToRowConverter the converter that maps paths into list model indices.
     * @param rowToPathConverter the converter that maps list model indices into tree paths.
     */
    SelectionModelAdapter(final ListSelectionModel listSelectionModel,
                          final Converter<TreePath,Integer> pathToRowConverter,
                          final Converter<Integer,TreePath> rowToPathConverter) {
        fListSelectionModel = listSelectionModel;
        fPathToRowConverter = pathToRowConverter;
        fRowToPathConverter = rowToPathConverter;
    }

    public void setSelectionMode(final int selectionMode) {
        fListSelectionModel.setSelectionMode(selectionMode);
    }

    public int getSelectionMode() {
        return fListSelectionModel.getSelectionMode();
    }

    /**
     * Clearing first makes the call replace, not extend, the selection; a null path leaves the
     * selection empty.
     */
    public void setSelectionPath(final TreePath path) {
        clearSelection();
        if (path != null) {
            addSelectionPath(path);
        }
    }

    public void setSelectionPaths(final TreePath[] paths) {
        clearSelection();
        if (paths != null) {
            addSelectionPaths(paths);
        }
    }

    /**
     * A row of -1 means the path has no row in the list, so it is silently skipped.
     */
    public void addSelectionPath(final TreePath path) {
        final int row = fPathToRowConverter.convert(path);
        if (row != -1) {
            fListSelectionModel.addSelectionInterval(row, row);
        }
    }

    /**
     * Each path is added as its own one-row interval, so how several paths combine depends on the
     * list model's selection mode.
     */
    public void addSelectionPaths(final TreePath[] paths) {
        for (final TreePath path : paths) {
            addSelectionPath(path);
        }
    }

    public void removeSelectionPath(final TreePath path) {
        final int row = fPathToRowConverter.convert(path);
        if (row != -1) {
            fListSelectionModel.removeSelectionInterval(row, row);
        }
    }

    public void removeSelectionPaths(final TreePath[] paths) {
        for (final TreePath path : paths) {
            removeSelectionPath(path);
        }
    }

    /**
     * Uses the list's lead index as the lead path; returns null when there is no lead.
     */
    public TreePath getSelectionPath() {
        final int leadSelectionIndex = fListSelectionModel.getLeadSelectionIndex();
        return leadSelectionIndex != -1 ?
            fRowToPathConverter.convert(leadSelectionIndex) : null;
    }

    /**
     * Scans from min to max selected index and keeps only selected rows. With rows 2 and 5
     * selected it checks 2, 3, 4 and 5 and returns the paths for 2 and 5. On an empty selection
     * both bounds are -1.
     */
    public TreePath[] getSelectionPaths() {
        final List<TreePath> paths = new ArrayList();
        for (int i = fListSelectionModel.getMinSelectionIndex();
             i <= fListSelectionModel.getMaxSelectionIndex(); i++) {
            if (fListSelectionModel.isSelectedIndex(i)) {
                paths.add(fRowToPathConverter.convert(i));
            }
        }
        return paths.toArray(new TreePath[paths.size()]);
    }

    /**
     * Counts by building the full path array, so the cost grows with the span between min and max
     * selected rows.
     */
    public int getSelectionCount() {
        return getSelectionPaths().length;
    }

    public boolean isPathSelected(final TreePath path) {
        final int row = fPathToRowConverter.convert(path);
        // Rejects unmapped paths (row -1) before asking the list model.
        return row > -1 && fListSelectionModel.isSelectedIndex(row);
    }

    public boolean isSelectionEmpty() {
        return fListSelectionModel.isSelectionEmpty();
    }

    public void clearSelection() {
        fListSelectionModel.clearSelection();
    }

    public void setRowMapper(final RowMapper newMapper) {
        throw new UnsupportedOperationException();
    }

    public RowMapper getRowMapper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses the same min-to-max scan as getSelectionPaths but returns the raw row indices in
     * ascending order.
     */
    public int[] getSelectionRows() {
        final List<Integer> indices = new ArrayList();
        for (int i = fListSelectionModel.getMinSelectionIndex();
             i <= fListSelectionModel.getMaxSelectionIndex(); i++) {
            if (fListSelectionModel.isSelectedIndex(i)) {
                indices.add(i);
            }
        }
        final int[] rows = new int[indices.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = indices.get(i);
        }
        return rows;
    }

    public int getMinSelectionRow() {
        return fListSelectionModel.getMinSelectionIndex();
    }

    public int getMaxSelectionRow() {
        return fListSelectionModel.getMaxSelectionIndex();
    }

    public boolean isRowSelected(final int row) {
        return fListSelectionModel.isSelectedIndex(row);
    }

    /**
     * Rows come straight from the list model, so there is no separate row state to reset.
     */
    public void resetRowSelection() {
        // Does nothing...
    }

    public int getLeadSelectionRow() {
        return fListSelectionModel.getLeadSelectionIndex();
    }

    /**
     * Unlike getSelectionPath, this passes the lead row to the converter even when it is -1.
     */
    public TreePath getLeadSelectionPath() {
        return fRowToPathConverter.convert(getLeadSelectionRow());
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    public void addTreeSelectionListener(final TreeSelectionListener listener) {
        // A new wrapper is created on each call; ListenerAdapter equality by wrapped listener lets
        // removeTreeSelectionListener find it with another new wrapper.
        fListSelectionModel.addListSelectionListener(new ListenerAdapter(listener));
    }

    public void removeTreeSelectionListener(final TreeSelectionListener listener) {
        fListSelectionModel.removeListSelectionListener(new ListenerAdapter(listener));
    }

    /**
     * Converts a list selection event into a tree selection event to be delivered
     * to some {@link TreeSelectionListener}.
     */
    private class ListenerAdapter implements ListSelectionListener {

        private final TreeSelectionListener iListener;

        /**
         * Creates a new {@code ListenerAdapter} instance
         *
         * @param listener the listener to deliver the tree selection events to.
         */
        ListenerAdapter(final TreeSelectionListener listener) {
            iListener = listener;
        }

        /**
         * Builds one tree path for each index in the event's first-to-last range. Each path is
         * marked new if that row is now selected; e.g. first 3, last 5 yields three paths. The old
         * lead is passed as null and the new lead comes from the list's current lead index.
         */
        public void valueChanged(final ListSelectionEvent listSelectionEvent) {
            // change list selection event into tree selection event
            final TreePath leadSelectionPath = fRowToPathConverter.convert(
                fListSelectionModel.getLeadSelectionIndex());
            final TreePath[] paths = new TreePath[
                listSelectionEvent.getLastIndex() - listSelectionEvent.getFirstIndex() + 1];
            final boolean[] isNew = new boolean[paths.length];
            for (int i = listSelectionEvent.getFirstIndex();
                 i <= listSelectionEvent.getLastIndex(); i++) {
                paths[i - listSelectionEvent.getFirstIndex()] = fRowToPathConverter.convert(i);
                isNew[i - listSelectionEvent.getFirstIndex()] = fListSelectionModel.isSelectedIndex(i);
            }
            iListener.valueChanged(new TreeSelectionEvent(
                SelectionModelAdapter.this, paths, isNew, null, leadSelectionPath));
        }

        /**
         * hashCode and equals delegate to the wrapped listener so that two adapters for the same
         * listener are interchangeable for removal.
         */
        public int hashCode() {
            return iListener.hashCode();
        }

        public boolean equals(final Object obj) {
            return (obj instanceof ListenerAdapter) && iListener.equals(((ListenerAdapter) obj).iListener);
        }

    }

}

/*
 * Presents the direct children of a tree model's root as a flat, read-only, single-column table
 * that also answers hierarchical-table queries. Row i is the root's i-th child. Table listeners
 * are registered on the tree model through wrapping adapters, so any tree change reaches them as a
 * whole-table change.
 */
package com.mathworks.project.impl.filesetui;

import com.jidesoft.grid.HierarchicalTableModel;

import java.io.File;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

class TableAdapter implements HierarchicalTableModel, TableModel {
    private final TreeModel fTreeModel;

    TableAdapter(TreeModel treeModel) {
        fTreeModel = treeModel;
    }

    public boolean hasChild(int row) {
        return true;
    }

    public boolean isHierarchical(int row) {
        return true;
    }

    public Object getChildValueAt(int row) {
        return null;
    }

    public boolean isExpandable(int row) {
        return true;
    }

    public int getRowCount() {
        // An empty root gives zero rows. Deeper descendants are never counted.
        return fTreeModel.getChildCount(fTreeModel.getRoot());
    }

    public int getColumnCount() {
        return 1;
    }

    public String getColumnName(int column) {
        return "";
    }

    public Class<?> getColumnClass(int column) {
        return File.class;
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Object getValueAt(int row, int column) {
        // The column index is ignored because there is only one column. Row 2, for example, yields
        // the root's third child.
        return fTreeModel.getChild(fTreeModel.getRoot(), row);
    }

    public void setValueAt(Object value, int row, int column) {
        throw new UnsupportedOperationException();
    }

    public void addTableModelListener(TableModelListener listener) {
        fTreeModel.addTreeModelListener(new ListenerAdapter(listener));
    }

    public void removeTableModelListener(TableModelListener listener) {
        // This works although a fresh wrapper is built, because wrappers compare equal by the
        // listener they hold.
        fTreeModel.removeTreeModelListener(new ListenerAdapter(listener));
    }

    private class ListenerAdapter implements TreeModelListener {
        private final TableModelListener iListener;

        ListenerAdapter(TableModelListener listener) {
            iListener = listener;
        }

        public void treeNodesChanged(TreeModelEvent event) {
            dispatch(event);
        }

        public void treeNodesInserted(TreeModelEvent event) {
            dispatch(event);
        }

        public void treeNodesRemoved(TreeModelEvent event) {
            dispatch(event);
        }

        public void treeStructureChanged(TreeModelEvent event) {
            dispatch(event);
        }

        /**
         * The tree event's paths and indices are dropped. A TableModelEvent built from only its
         * source tells listeners that all row data may have changed.
         */
        private void dispatch(TreeModelEvent treeModelEvent) {
            iListener.tableChanged(new TableModelEvent(TableAdapter.this));
        }

        @Override
        public int hashCode() {
            // Hash and equality follow the wrapped listener so that removal can find the wrapper
            // that was added.
            return iListener.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ListenerAdapter && iListener.equals(((ListenerAdapter) obj).iListener);
        }
    }
}

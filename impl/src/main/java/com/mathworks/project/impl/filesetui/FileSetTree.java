/*
 * Declares what a file-set tree view offers its callers: its Swing component, node and row queries
 * for hit testing and layout, editing, expansion and selection control, notice that a file has
 * changed, and dispose to release it.
 */
package com.mathworks.project.impl.filesetui;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public interface FileSetTree {
    void dispose();

    JComponent getComponent();

    void addModelChangeListener(ChangeListener listener);

    Object getRoot();

    int getRowCount();

    int getChildCount(Object node);

    Object getChild(Object node, int index);

    TreePath getPathForLocation(int x, int y);

    int getRowForPath(TreePath ROOT_PATH);

    TreePath getPathForRow(int row);

    Rectangle getRowBounds(int row);

    Rectangle getPathBounds(TreePath path);

    void startEditingAtPath(TreePath path);

    void expandPath(TreePath ROOT_PATH);

    void collapseAll();

    TreeSelectionModel getSelectionModel();

    void setVisibleRowCount(int visibleRowCount);

    void fileChanged(File localFile);
}

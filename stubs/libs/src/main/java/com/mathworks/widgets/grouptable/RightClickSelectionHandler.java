/*
 * Stand-in for the maker's library: makes a right-click on a tree or table first select the row under
 * the pointer (unless it is already selected), so a context menu acts on that row.
 */
package com.mathworks.widgets.grouptable;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class RightClickSelectionHandler {

    private final JComponent fComponent;
    private final MouseAdapter fListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e)) {
                select(e);
            }
        }
    };

    /** Works on a JTree or a JTable. */
    public RightClickSelectionHandler(JComponent treeOrTable) {
        fComponent = treeOrTable;
        fComponent.addMouseListener(fListener);
    }

    public void destroy() {
        fComponent.removeMouseListener(fListener);
    }

    private void select(MouseEvent e) {
        if (fComponent instanceof JTree) {
            final JTree tree = (JTree) fComponent;
            final int row = tree.getClosestRowForLocation(e.getX(), e.getY());
            final Rectangle bounds = row >= 0 ? tree.getRowBounds(row) : null;
            if (bounds != null && e.getY() >= bounds.y && e.getY() < bounds.y + bounds.height
                    && !tree.isRowSelected(row)) {
                tree.setSelectionRow(row);
            }
        } else if (fComponent instanceof JTable) {
            final JTable table = (JTable) fComponent;
            final int row = table.rowAtPoint(e.getPoint());
            if (row >= 0 && !table.isRowSelected(row)) {
                table.setRowSelectionInterval(row, row);
            }
        }
    }
}

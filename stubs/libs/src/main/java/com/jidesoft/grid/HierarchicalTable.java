/*
 * Stand-in for the commercial JIDE grid library (not served; jide-oss has no com.jidesoft.grid): a JTable
 * whose rows expand to show a child component, made by its HierarchicalTableComponentFactory, under the
 * row's cells; an expanded row grows by the child's preferred height. A toggle (the look and feel's
 * tree icons) at the left of the hierarchical column expands and collapses a row. An expansion follows
 * the row's value (first model column) through model changes; a row whose value is gone loses its
 * child. Expanding and collapsing tell the TreeExpansionListeners, with a path holding the row index.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class HierarchicalTable extends JTable {

    private static final int TOGGLE_WIDTH = 16;

    /**
     * The values of the expanded rows, each with its child component (or null). Null while the JTable
     * constructor runs, which calls methods overridden here.
     */
    private final Map<Object, Component> fExpanded = new LinkedHashMap<Object, Component>();
    private final CellPanel fCellPanel = new CellPanel();
    private HierarchicalTableComponentFactory fComponentFactory;
    private TableCellRenderer fDefaultCellRenderer;
    private int fHierarchicalColumn;
    private boolean fSingleExpansion;
    private boolean fPaintMarginBackground = true;

    public HierarchicalTable(TableModel model) {
        super(model);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                final int row = rowAtPoint(e.getPoint());
                if (!SwingUtilities.isLeftMouseButton(e) || row < 0 || !isHierarchical(row)) {
                    return;
                }
                final Rectangle cell = getCellRect(row, fHierarchicalColumn, false);
                if (e.getX() >= cell.x && e.getX() < cell.x + TOGGLE_WIDTH && e.getY() < cell.y + getRowHeight()) {
                    if (isExpanded(row)) {
                        collapseRow(row);
                    } else {
                        expandRow(row);
                    }
                }
            }
        });
    }

    /**
     * Whether the margin left of a child component is filled with the table's background (else it
     * shows the row's cell background).
     */
    public void setPaintMarginBackground(boolean paint) {
        fPaintMarginBackground = paint;
        repaint();
    }

    /**
     * The renderer of every cell.
     */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        fDefaultCellRenderer = renderer;
        repaint();
    }

    /**
     * The view column that shows the expand toggles.
     */
    public void setHierarchicalColumn(int column) {
        fHierarchicalColumn = column;
        repaint();
    }

    /**
     * With true, expanding a row collapses the others.
     */
    public void setSingleExpansion(boolean single) {
        fSingleExpansion = single;
    }

    public void setComponentFactory(HierarchicalTableComponentFactory factory) {
        fComponentFactory = factory;
    }

    public void addTreeExpansionListener(TreeExpansionListener listener) {
        listenerList.add(TreeExpansionListener.class, listener);
    }

    public void expandRow(int row) {
        if (row < 0 || row >= getRowCount() || isExpanded(row) || !isExpandable(row)) {
            return;
        }
        if (fSingleExpansion) {
            collapseAllRows();
        }
        final Component child = fComponentFactory == null ? null
                : fComponentFactory.createChildComponent(this, childValue(row), row);
        fExpanded.put(valueOf(row), child);
        if (child != null) {
            add(child);
        }
        rowsChanged();
        fireExpansion(row, true);
    }

    public void collapseAllRows() {
        for (int row = getRowCount() - 1; row >= 0; row--) {
            if (isExpanded(row)) {
                collapseRow(row);
            }
        }
    }

    private void collapseRow(int row) {
        destroy(fExpanded.remove(valueOf(row)), row);
        rowsChanged();
        fireExpansion(row, false);
    }

    private void destroy(Component child, int row) {
        if (child != null) {
            remove(child);
        }
        if (fComponentFactory != null) {
            fComponentFactory.destroyChildComponent(this, child, row);
        }
    }

    private boolean isExpanded(int row) {
        return fExpanded.containsKey(valueOf(row));
    }

    private Object valueOf(int row) {
        return getModel().getValueAt(convertRowIndexToModel(row), 0);
    }

    private boolean isHierarchical(int row) {
        return !(getModel() instanceof HierarchicalTableModel)
                || ((HierarchicalTableModel) getModel()).isHierarchical(convertRowIndexToModel(row));
    }

    private boolean isExpandable(int row) {
        if (!(getModel() instanceof HierarchicalTableModel)) {
            return true;
        }
        final HierarchicalTableModel model = (HierarchicalTableModel) getModel();
        final int modelRow = convertRowIndexToModel(row);
        return model.hasChild(modelRow) && model.isExpandable(modelRow);
    }

    private Object childValue(int row) {
        return getModel() instanceof HierarchicalTableModel
                ? ((HierarchicalTableModel) getModel()).getChildValueAt(convertRowIndexToModel(row))
                : getValueAt(row, fHierarchicalColumn);
    }

    private void fireExpansion(int row, boolean expanded) {
        final TreeExpansionEvent event = new TreeExpansionEvent(this, new TreePath(Integer.valueOf(row)));
        for (TreeExpansionListener listener : listenerList.getListeners(TreeExpansionListener.class)) {
            if (expanded) {
                listener.treeExpanded(event);
            } else {
                listener.treeCollapsed(event);
            }
        }
    }

    private void rowsChanged() {
        updateRowHeights();
        revalidate();
        repaint();
    }

    /**
     * Each row is as high as the table's row height plus its child's preferred height.
     */
    private void updateRowHeights() {
        final int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            final Component child = fExpanded.isEmpty() ? null : fExpanded.get(valueOf(row));
            final int height = base + (child == null ? 0 : child.getPreferredSize().height);
            if (getRowHeight(row) != height) {
                setRowHeight(row, height);
            }
        }
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (fExpanded != null) {
            updateRowHeights();
        }
    }

    /**
     * Drops the children of rows whose values are gone.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (fExpanded == null || fExpanded.isEmpty()) {
            return;
        }
        final Set<Object> values = new HashSet<Object>();
        for (int row = 0; row < getRowCount(); row++) {
            values.add(valueOf(row));
        }
        final List<Component> gone = new ArrayList<Component>();
        for (Object value : new ArrayList<Object>(fExpanded.keySet())) {
            if (!values.contains(value)) {
                gone.add(fExpanded.remove(value));
            }
        }
        for (Component child : gone) {
            destroy(child, -1);
        }
        rowsChanged();
    }

    /**
     * Places each child under its row's cells, right of the toggles.
     */
    @Override
    public void doLayout() {
        super.doLayout();
        if (fExpanded == null || fExpanded.isEmpty()) {
            return;
        }
        updateRowHeights();
        final int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            final Component child = fExpanded.get(valueOf(row));
            if (child != null) {
                child.setBounds(TOGGLE_WIDTH, getCellRect(row, 0, true).y + base,
                        Math.max(0, getWidth() - TOGGLE_WIDTH), getRowHeight(row) - base);
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!fPaintMarginBackground || fExpanded.isEmpty()) {
            return;
        }
        final int base = getRowHeight();
        g.setColor(getBackground());
        for (int row = 0; row < getRowCount(); row++) {
            if (fExpanded.get(valueOf(row)) != null) {
                g.fillRect(0, getCellRect(row, 0, true).y + base, TOGGLE_WIDTH, getRowHeight(row) - base);
            }
        }
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return fDefaultCellRenderer != null ? fDefaultCellRenderer : super.getCellRenderer(row, column);
    }

    /**
     * In the hierarchical column and in expanded rows, the renderer's component is shown inside a
     * panel that keeps it to the top of the row and, in the hierarchical column, right of the toggle.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        final Component component = super.prepareRenderer(renderer, row, column);
        if (fExpanded == null || (column != fHierarchicalColumn && getRowHeight(row) == getRowHeight())) {
            return component;
        }
        Icon toggle = null;
        if (column == fHierarchicalColumn && isHierarchical(row)) {
            toggle = UIManager.getIcon(isExpanded(row) ? "Tree.expandedIcon" : "Tree.collapsedIcon");
        }
        fCellPanel.set(component, column == fHierarchicalColumn ? TOGGLE_WIDTH : 0, toggle, getRowHeight());
        return fCellPanel;
    }

    private static final class CellPanel extends JComponent {

        private Component fRenderer;
        private Icon fToggle;
        private int fIndent;
        private int fRendererHeight;

        void set(Component renderer, int indent, Icon toggle, int rendererHeight) {
            if (renderer.getParent() != this) {
                removeAll();
                add(renderer);
            }
            fRenderer = renderer;
            fIndent = indent;
            fToggle = toggle;
            fRendererHeight = rendererHeight;
            setOpaque(renderer.isOpaque());
            setBackground(renderer.getBackground());
        }

        @Override
        public void doLayout() {
            fRenderer.setBounds(fIndent, 0, Math.max(0, getWidth() - fIndent), Math.min(getHeight(), fRendererHeight));
        }

        @Override
        public void paint(Graphics g) {
            doLayout();
            super.paint(g);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (fToggle != null) {
                fToggle.paintIcon(this, g, (fIndent - fToggle.getIconWidth()) / 2,
                        (Math.min(getHeight(), fRendererHeight) - fToggle.getIconHeight()) / 2);
            }
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            return fRenderer instanceof JComponent ? ((JComponent) fRenderer).getToolTipText() : null;
        }
    }
}

/*
 * Shows one file set as a tree: an MJTree over a FileSetTreeModel built from the editor, drawn by
 * FileSetCellRenderer, where only EntityInstance rows can be renamed through a validating text
 * field. The mouse and key overrides compare the selected rows before and after Swing handles the
 * event, and then call fGroup.toggleSelectionInto(fEditor), so the group's selected editor follows
 * the tree. Most FileSetTree methods pass straight through to the tree or the model. The
 * constructor registers tooltips, a right-click handler, data-transfer support and model
 * listeners, and dispose releases them, so every instance should be disposed.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.MJTree;
import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.widgets.grouptable.RightClickSelectionHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DefaultFileSetTree implements FileSetTree {
    private final FileSetEditor fEditor;
    private final FileSetTreeModel fModel;
    private final FileSetEditorGroup fGroup;
    private final MJTree fTree;
    private final RightClickSelectionHandler fRightClickSelectionHandler;
    private final FileSetCellRenderer fRenderer;

    /**
     * Builds the tree first, because the renderer, the cell editor and the listeners set up below
     * all read fTree.
     */
    public DefaultFileSetTree(final FileSetEditorGroup group,
                              final FileSetEditor editor) {
        fEditor = editor;
        fGroup = group;
        fModel = new FileSetTreeModel(editor);
        
        fTree = new MJTree(fModel) {
            @Override
            public Dimension getMinimumSize() {
                // A minimum width of zero lets the tree shrink sideways in its container while
                // keeping its full preferred height.
                return new Dimension(0, getPreferredSize().height);
            }
            
            @Override
            public void setRowHeight(int rowHeight) {
                Font font = getFont();
                if (font != null) {
                    FontMetrics fm = getFontMetrics(font);
                    if (fm != null) {
                        // Raises the requested height to at least the font height plus 6 pixels: a
                        // request of 16 with a font height of 15 becomes 21. Without a font or its
                        // metrics, the requested value is used as given.
                        super.setRowHeight(Math.max(rowHeight, fm.getHeight() + 6));
                    } else {
                        super.setRowHeight(rowHeight);
                    }
                } else {
                    super.setRowHeight(rowHeight);
                }
            }

            @Override
            public boolean isPathEditable(final TreePath path) {
                // Only entity nodes can be edited; EntityControls rows and every other node type
                // are never put into edit mode.
                return path.getLastPathComponent() instanceof EntityInstance;
            }

            @Override
            protected void processMouseEvent(final MouseEvent event) {
                // We need to update the editor selections when the tree selection 
                // model changes, but there's no event we can listen to. So 
                // instead we make sure that the correct editor is selected 
                // whenever the mouse or keyboard is used.
                final int[] selectedRowsBefore = fTree.getSelectionModel()
                        .getSelectionRows();
                // The rows are read both before and after super so that the comparison sees
                // exactly what this event changed.
                super.processMouseEvent(event);
                final int[] selectedRowsAfter = fTree.getSelectionModel()
                        .getSelectionRows();

                // If selection has changed, or the left button was pressed,
                // select this editor unless the selection is being extended.
                if (selectedRowsBefore == null ^ selectedRowsAfter == null || 
                        (selectedRowsBefore != null && !Arrays.equals(selectedRowsBefore, selectedRowsAfter))
                        || SwingUtilities.isLeftMouseButton(event)) {
                    // A Ctrl or Shift click extends the selection, so the editor group is left
                    // alone; a plain left click selects this editor even when the rows did not
                    // change.
                    if (!event.isControlDown() && !event.isShiftDown()) {
                        fGroup.toggleSelectionInto(fEditor);      
                    }
                }
            }
            
            @Override
            protected void processKeyEvent(final KeyEvent event) {
                final int[] selectedRowsBefore = fTree.getSelectionModel()
                        .getSelectionRows();
                super.processKeyEvent(event);
                final int[] selectedRowsAfter = fTree.getSelectionModel()
                        .getSelectionRows();
                // Unlike the mouse case, only a real change in the selected rows counts here: the
                // XOR catches a change between null and non-null, and Arrays.equals compares two
                // non-null arrays.
                if (selectedRowsBefore == null ^ selectedRowsAfter == null || 
                        !Arrays.equals(selectedRowsBefore, selectedRowsAfter)) {
                    // Meta is also excluded for keys, so modifier-driven keyboard selection does
                    // not switch editors.
                    if (!event.isControlDown() && !event.isMetaDown() && !event.isShiftDown()) {
                        fGroup.toggleSelectionInto(fEditor);                        
                    }
                }
            }
        };
        // The renderer needs the finished tree, and it must exist before setCellRenderer and
        // FileSetCellEditor use it.
        fRenderer = new FileSetCellRenderer(group, editor.getFileSet(), fTree);
        // A BasicTreeUI whose line painters do nothing hides the connecting lines between nodes.
        fTree.setUI(new BasicTreeUI() {
            @Override
            protected void paintHorizontalLine(Graphics g, JComponent c, int y,
                                               int left, int right) {
                // Don't paint lines between nodes  (also see paintVerticalLine)
            }
            
            @Override
            protected void paintVerticalLine(Graphics g, JComponent c, int x,
                                             int top, int bottom) {
            }
        });
        // The tree has to be registered with the shared ToolTipManager for the renderer's tooltips
        // to appear; dispose unregisters it.
        ToolTipManager.sharedInstance().registerComponent(fTree);
        fTree.setName(fEditor.getFileSet().getDefinition().getKey() + ".tree");
        // Scales the current height by 1.3 and truncates it, so 16 becomes 20; the setRowHeight
        // override then raises it again if the font needs more room.
        fTree.setRowHeight((int) (fTree.getRowHeight() * 1.3));
        fTree.setBorder(null);
        fTree.setRootVisible(false);
        fTree.setCellRenderer(fRenderer.getTreeAdapter());
        // FileSetCellEditor's constructor casts the tree's current cell renderer to
        // DefaultTreeCellRenderer, so this line must follow setCellRenderer, and the tree adapter
        // has to be of that type.
        fTree.setCellEditor(new FileSetCellEditor());
        fTree.setEditable(true);
        // When focus is lost or the selection changes, Swing calls stopCellEditing, which the
        // editor below refuses while the text is invalid, so the edit stays open.
        fTree.setInvokesStopCellEditing(true);
        // Not opaque, so the section background shows through behind the rows.
        fTree.setOpaque(false);
        fTree.setBackground(SectionPanel.INNER_BACKGROUND);
        
        // Kept in a field so that dispose can destroy it.
        fRightClickSelectionHandler = new RightClickSelectionHandler(fTree);
        if(!fEditor.getFileSet().getDefinition().getKey().equals("fileset.depfun")) {//Do not support rearranges for depfun
            // Drag support is handed this tree and drop support only the editor; dispose undoes
            // both through uninstall(fTree).
            fGroup.getDataTransferSupport().installDragSupport(fEditor, this);
            fGroup.getDataTransferSupport().installDropSupport(fEditor);    
        }
        fTree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                // Keeping the visible row count equal to the row count makes the preferred height
                // fit every row, so the tree grows and shrinks with expansion instead of scrolling
                // on its own.
                fTree.setVisibleRowCount(fTree.getRowCount());
            }
            
            public void treeCollapsed(TreeExpansionEvent event) {
                fTree.setVisibleRowCount(fTree.getRowCount());
            }
        });

        // Listener that shows the hand cursor over the add link location
        fTree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                final Point point = e.getPoint();
                final TreePath path = fTree.getPathForLocation((int)point.getX(),(int)point.getY());
                if (path != null && path.getLastPathComponent() instanceof EntityControls) {
                    final EntityControls entityControls = (EntityControls)path.getLastPathComponent();
                    final Rectangle bounds = fTree.getRowBounds(fTree.getRowForPath(path));
                    // Shows the hand only over the leading part of an EntityControls row, as wide
                    // as the control panel's preferred width: with the row at x=40 and a panel 80
                    // wide, x below 120 shows the hand.
                    if (point.getX() < bounds.getX() + entityControls.getComponent().getPreferredSize().getWidth()) {
                        fTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        fTree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    fTree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }
    
    /**
     * Releases what the constructor registered: model listeners, the right-click handler,
     * data-transfer hooks and the tooltip registration.
     */
    public void dispose() {
        fModel.dispose();
        fRightClickSelectionHandler.destroy();
        fGroup.getDataTransferSupport().uninstall(fTree);
        ToolTipManager.sharedInstance().unregisterComponent(fTree);
    }
    
    public JComponent getComponent() {
        return fTree;
    }
    
    public void addModelChangeListener(final ChangeListener listener) {
        // Each call adds a new model listener. All four kinds of model event become one
        // stateChanged call, and the event's source is the anonymous TreeModelListener, not this
        // tree.
        fModel.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(final TreeModelEvent e) {
                listener.stateChanged(new ChangeEvent(this));
            }
            
            public void treeNodesInserted(final TreeModelEvent e) {
                listener.stateChanged(new ChangeEvent(this));
            }
            
            public void treeNodesRemoved(final TreeModelEvent e) {
                listener.stateChanged(new ChangeEvent(this));
            }
            
            public void treeStructureChanged(final TreeModelEvent e) {
                listener.stateChanged(new ChangeEvent(this));
            }
        });
    }
    
    public Object getRoot() {
        return fModel.getRoot();
    }
    
    public TreePath getPathForLocation(int x, int y) {
        return fTree.getPathForLocation(x, y);
    }
    
    public int getRowForPath(final TreePath path) {
        return fTree.getRowForPath(path);
    }
    
    public TreePath getPathForRow(final int modelIndex) {
        return fTree.getPathForRow(modelIndex);
    }
    
    public Rectangle getRowBounds(final int row) {
        return fTree.getRowBounds(row);
    }

    public Rectangle getPathBounds(final TreePath path) {
        return fTree.getPathBounds(path);
    }
    
    public void startEditingAtPath(final TreePath path) {
        fTree.startEditingAtPath(path);
    }
    
    public void collapseAll() {
        // Collapsing a row removes the rows under it and shifts the indices, so i is reset to -1
        // and the loop restarts at row 0. It ends once a full pass finds no expanded row.
        for (int i = 0; i < fTree.getRowCount(); i++) {
            if (fTree.isExpanded(i)) {
                fTree.collapseRow(i);
                i = -1;
            }
        }
    }
    
    public void expandPath(TreePath path) {
        fTree.expandPath(path);
    }
    
    public TreeSelectionModel getSelectionModel() {
        return fTree.getSelectionModel();
    }
    
    public int getChildCount(final Object object) {
        return fModel.getChildCount(object);
    }

    public int getRowCount() {
        return fTree.getRowCount();
    }
    
    public void setVisibleRowCount(final int rowCount) {
        fTree.setVisibleRowCount(rowCount);
    }
    
    public Object getChild(Object object, int index) {
        return fModel.getChild(object, index);
    }

    public void fileChanged(File file) {
        // Clears the renderer's cached file-existence results so that rows are checked again, then
        // lays out and repaints with the fresh state.
        fRenderer.flushExistenceCache();
        fTree.revalidate();
        fTree.repaint();
    }

    public void addTreeSelectionListener(TreeSelectionListener listener){
        fTree.addTreeSelectionListener(listener);
    }

    /**
     * Edits entity names in a ValidatableTextField checked by a DefaultEntityValidatable on the
     * editor's file set. fValidatable and fTextField are assigned in createTreeCellEditor, which
     * the DefaultTreeCellEditor constructor calls; they have no initializers, so those assignments
     * survive the constructor.
     */
    private class FileSetCellEditor extends DefaultTreeCellEditor {
        private DefaultEntityValidatable fValidatable;
        private ValidatableTextField fTextField;

        FileSetCellEditor() {
            super(fTree, (DefaultTreeCellRenderer) fTree.getCellRenderer());
        }
                    
        @Override
        public Component getTreeCellEditorComponent(final JTree tree,
                                                    final Object value, final boolean sel, final boolean expanded,
                                                    final boolean leaf, final int row) {
            // The edited entity is taken from the row's path rather than from the given value.
            final EntityInstance entity = (EntityInstance) fTree.getPathForRow(
                row).getLastPathComponent();
            // The validator is told which entity is being renamed before the text field is
            // prepared, so validation applies to the right entity.
            fValidatable.setEntityBeingEdited(entity);

            final Component component = super.getTreeCellEditorComponent(tree,
                value, sel, expanded, leaf, row);

            // Use the entity definition's icon while editing
            editingIcon = entity.getDefinition().getIcon();

            return component;
        }
        
        @Override
        protected TreeCellEditor createTreeCellEditor() {
            final Border border = UIManager.getBorder("Tree.editorBorder");
            fValidatable = new DefaultEntityValidatable(fEditor.getFileSet());
            fTextField = new ValidatableTextField(fValidatable);
            fTextField.setIconPaintingEnabled(false);
            fTextField.setBorder(border);

            DefaultCellEditor editor = new DefaultCellEditor(fTextField) {
                {
                    // Replaces the delegate's own action listener, so Enter ends the edit only
                    // when the text is not INVALID.
                    fTextField.removeActionListener(delegate);
                    fTextField.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (fTextField.getValidity() != Validity.INVALID) {
                                stopCellEditing();
                            }
                        }
                    });
                }
            };
            // A single click on a selected entity starts editing.
            editor.setClickCountToStart(1);
            return editor;
        }

        @Override
        public boolean stopCellEditing() {
            // Returns false and keeps the editor open while the text field is missing or its text
            // is INVALID; otherwise the normal stop runs.
            return (fTextField != null && fTextField.getValidity() != Validity.INVALID &&
                    super.stopCellEditing());
        }
    }
}

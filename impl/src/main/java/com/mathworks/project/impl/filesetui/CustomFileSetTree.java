/*
 * Shows a file set as a one-column JIDE hierarchical table and exposes it through the tree-style
 * FileSetTree interface, mapping each TreePath to a row by scanning column 0 for the path's last
 * component. Expanding the row of an existing file builds a child panel that hosts a
 * FileDataWidget, created by reflection from a class name in the file set definition. The panel
 * writes widget edits into the file set as XML and reloads the widget when the file set reports a
 * custom-data change. Expansion state is stored per file in the file set and restored when the
 * tree is built, and open panels are tracked by file so fileChanged and dispose can reach them.
 */
package com.mathworks.project.impl.filesetui;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.FileDataWidget;
import com.mathworks.project.api.ProjectComponentWithSelection;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.util.Converter;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.grouptable.RightClickSelectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CustomFileSetTree implements FileSetTree {

	private final FileSetEditor fEditor;
	private final FileSetEditorGroup fGroup;
	private final HierarchicalTable fTable;
	private final FileSetTreeModel fTreeModel;
	private final SelectionModelAdapter fSelectionModelAdapter;
	private final RightClickSelectionHandler fRightClickSelectionHandler;
	/**
	 * One entry per open child panel, keyed by its file; filled by the component factory and
	 * emptied by destroyChildComponent, fileChanged for a missing file, and dispose.
	 */
	private final Map<File, CustomDataWrapper> fCustomDataWrappers;
	private final FileSetCellRenderer fRenderer;

	public CustomFileSetTree(FileSetEditorGroup group, FileSetEditor editor) {
		fEditor = editor;
		fGroup = group;
		fTreeModel = new FileSetTreeModel(fEditor);
		fCustomDataWrappers = new HashMap<File, CustomFileSetTree.CustomDataWrapper>();

		fTable = new HierarchicalTable(new TableAdapter(fTreeModel)) {

			@Override
			public void setRowHeight(int rowHeight) {
				Font font = getFont();
				if (font != null) {
					FontMetrics fontMetrics = getFontMetrics(font);
					if (fontMetrics != null) {
						// Rows are at least the font height plus 6 pixels: with a 15-pixel font a
						// request of 0 becomes max(0, 21) = 21; without a font or metrics the
						// request is used unchanged.
						super.setRowHeight(Math.max(rowHeight, fontMetrics.getHeight() + 6));
						return;
					}
				}
				super.setRowHeight(rowHeight);
			}

			@Override
			protected void processMouseEvent(MouseEvent e) {
				// Selection is read before and after the table handles the event so that a change
				// can be detected.
				final int[] selectionRows = CustomFileSetTree.this.getSelectionModel().getSelectionRows();
				super.processMouseEvent(e);
				final int[] newSelectionRows = CustomFileSetTree.this.getSelectionModel().getSelectionRows();
				// Qualifies when one snapshot is null and the other not, when the row arrays
				// differ, or on any left click; e.g. rows {2} then {5} on a right click still
				// qualifies. Ctrl or Shift clicks never notify the group.
				if (((selectionRows == null) ^ (newSelectionRows == null)) || (selectionRows != null && !Arrays.equals(selectionRows, newSelectionRows)) || SwingUtilities.isLeftMouseButton(e)) {
					if (!(e.isControlDown() || e.isShiftDown())) {
						group.toggleSelectionInto(fEditor);
					}
				}
			}
		};

		// Ancestor key bindings apply only while the table itself has focus.
		fTable.setInputMap(JComponent.WHEN_FOCUSED, fTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
		fTable.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);

		fTable.setOpaque(false);
		fTable.setBackground(SectionPanel.INNER_BACKGROUND);
		fTable.setName(fEditor.getFileSet().getDefinition().getKey() + ".tree");
		fTable.putClientProperty(TABLE_CLIENT_PROPERTY, fTable);
		fTable.setPaintMarginBackground(false);

		// A request of 0 lets the override above choose the font-based minimum height.
		fTable.setRowHeight(0);
		fRenderer = new FileSetCellRenderer(group, editor.getFileSet(), fTable, false);
		fTable.setDefaultCellRenderer(fRenderer.getTableAdapter());

		fTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fTable.setHierarchicalColumn(0);
		fTable.setSingleExpansion(true);
		fTable.setComponentFactory(new HierarchicalTableComponentFactory() {

			@Override
			public Component createChildComponent(HierarchicalTable table, Object value, int row) {
				// The file comes from the row's tree path, not from the value argument.
				File file = (File) getPathForRow(row).getLastPathComponent();

				// A missing file gets no child panel; destroyChildComponent accepts the resulting
				// null.
				if (!file.exists()) {
					return null;
				}

				CustomDataWrapper customDataWrapper = new CustomDataWrapper(file);
				fCustomDataWrappers.put(file, customDataWrapper);
				return customDataWrapper;
			}

			@Override
			public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
				if (component == null) {
					return;
				}

				// The cast holds because this factory only creates CustomDataWrapper children.
				fCustomDataWrappers.remove(((CustomDataWrapper) component).getFile());
				((CustomDataWrapper) component).dispose();
			}
		});

		// Exposes the table's row selection as a TreeSelectionModel, converting paths to rows and
		// back with the lookups defined below.
		fSelectionModelAdapter = new SelectionModelAdapter(fTable.getSelectionModel(), new Converter<TreePath, Integer>() {
			@Override
			public Integer convert(TreePath t) {
				return getRowForPath(t);
			}
		}, new Converter<Integer, TreePath>() {
			@Override
			public TreePath convert(Integer t) {
				return getPathForRow(t);
			}
		});

		fGroup.getDataTransferSupport().installDragSupport(fEditor, this);
		fGroup.getDataTransferSupport().installDropSupport(fEditor);
		fGroup.getDataTransferSupport().installDropSupport(fEditor, fTable);

		// Reopens panels recorded as expanded. A path holding only the file is enough, since
		// getRowForPath compares the last component only. This runs before the expansion listener
		// is added, so restoring does not write the state back.
		for (File file : editor.getFileSet().getFiles()) {
			if (editor.getFileSet().isCustomDataExpanded(file)) {
				int row = getRowForPath(new TreePath(new Object[] { file }));
				if (row > -1) {
					fTable.expandRow(row);
				}
			}
		}

		fTable.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				toggle(event, true);
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				toggle(event, false);
			}

			private void toggle(TreeExpansionEvent event, boolean b) {
				TreePath treePath = event.getPath();
				// The event path may end in a row index instead of a file; it is then resolved to
				// that row's path.
				if (treePath.getLastPathComponent() instanceof Integer) {
					int row = (Integer) event.getPath().getLastPathComponent();
					treePath = getPathForRow(row);
				}
				// Only file rows carry expansion state, which the file set stores.
				if (treePath.getLastPathComponent() instanceof File) {
					fEditor.getFileSet().setCustomDataExpanded((File) treePath.getLastPathComponent(), b);
				}
			}
		});

		fRightClickSelectionHandler = new RightClickSelectionHandler(fTable);
	}

	@Override
	public void dispose() {
		// Teardown runs on the event dispatch thread, where the table and panels live.
		MJUtilities.runOnEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				fRightClickSelectionHandler.destroy();

				fGroup.getDataTransferSupport().uninstall(fEditor.getComponent());

				// Each open panel is disposed, detaching its listeners from the file set and its
				// widget.
				for (CustomDataWrapper wrapper : fCustomDataWrappers.values()) {
					wrapper.dispose();
				}
				fCustomDataWrappers.clear();

				fGroup.getDataTransferSupport().uninstall(fTable);
				fGroup.getDataTransferSupport().uninstall(fEditor.getComponent());
				fTreeModel.dispose();
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return fTable;
	}

	@Override
	public void addModelChangeListener(final ChangeListener listener) {
		// All four model events are forwarded as the same ChangeEvent with this tree as source, so
		// listeners cannot tell them apart.
		fTreeModel.addTreeModelListener(new TreeModelListener() {

			@Override
			public void treeNodesChanged(TreeModelEvent event) {
				listener.stateChanged(new ChangeEvent(CustomFileSetTree.this));

			}

			@Override
			public void treeNodesInserted(TreeModelEvent event) {
				listener.stateChanged(new ChangeEvent(CustomFileSetTree.this));
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent event) {
				listener.stateChanged(new ChangeEvent(CustomFileSetTree.this));
			}

			@Override
			public void treeStructureChanged(TreeModelEvent event) {
				listener.stateChanged(new ChangeEvent(CustomFileSetTree.this));
			}
		});
	}

	@Override
	public Object getRoot() {
		return fTreeModel.getRoot();
	}

	@Override
	public TreePath getPathForLocation(int x, int y) {
		Point p = new Point(x, y);
		int row = fTable.rowAtPoint(p);
		int column = fTable.columnAtPoint(p);
		// A point outside any cell yields null.
		if (row == -1 || column == -1) {
			return null;
		}
		Object value = fTable.getValueAt(row, column);
		// Paths are always two levels, root then the cell value, matching getPathForRow.
		return new TreePath(new Object[] { getRoot(), value });
	}

	@Override
	public int getRowForPath(TreePath path) {
		// Linear scan with equals on column 0; returns the first matching row or -1, so cost grows
		// with the row count.
		for (int i = 0; i < fTable.getRowCount(); i++) {
			if (fTable.getValueAt(i, 0).equals(path.getLastPathComponent())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public TreePath getPathForRow(int row) {
		// Row -1 or any row at or past the row count yields null.
		if (row == -1 || row >= getRowCount()) {
			return null;
		}
		return new TreePath(new Object[] { getRoot(), fTable.getValueAt(row, 0) });
	}

	@Override
	public Rectangle getRowBounds(int row) {
		// Negative rows, including -1 from a failed lookup, give null; the bounds include
		// intercell spacing.
		return (row < 0) ? null : fTable.getCellRect(row, 0, true);
	}

	@Override
	public Rectangle getPathBounds(TreePath path) {
		// An unknown path maps to -1 and therefore yields null.
		return getRowBounds(getRowForPath(path));
	}

	@Override
	public void startEditingAtPath(TreePath path) {
		// Cells cannot be edited in place through this tree.
		throw new UnsupportedOperationException();
	}

	@Override
	public void collapseAll() {
		fTable.collapseAllRows();
	}

	@Override
	public void expandPath(TreePath path) {
		if (path.getLastPathComponent() instanceof File) {
			int row = getRowForPath(path);
			if (row > -1) {
				fTable.expandRow(row);
			}
		}
	}

	@Override
	public TreeSelectionModel getSelectionModel() {
		return fSelectionModelAdapter;
	}

	@Override
	public int getChildCount(Object parent) {
		return fTreeModel.getChildCount(parent);
	}

	@Override
	public int getRowCount() {
		return fTable.getRowCount();
	}

	/**
	 * The table sizes itself by its rows, so the visible count is ignored.
	 */
	@Override
	public void setVisibleRowCount(int newCount) {
		// n/a
	}

	@Override
	public Object getChild(Object parent, int index) {
		return fTreeModel.getChild(parent, index);
	}

	/**
	 * Child panel under an expanded file row, holding one FileDataWidget for that file and keeping
	 * its data in step with the file set in both directions.
	 */
	private class CustomDataWrapper extends MJPanel {
		private final File iFile;
		private FileDataWidget iWidget;
		private ChangeListener iListener;
		private PropertyChangeListener iExternalChangeListener;
		/**
		 * True only while the widget's own edit is being written into the file set.
		 */
		private boolean iSetting;

		CustomDataWrapper(final File file) {
			iFile = file;

			final String customDataWidgetClassName = fEditor.getFileSet().getDefinition().getCustomDataWidgetClassName();
			try {
				// The class must be public, implement FileDataWidget and have a public constructor
				// taking a File.
				iWidget = (FileDataWidget) Class.forName(customDataWidgetClassName).getConstructor(new Class[] { File.class }).newInstance(new Object[] { file });

				if (iWidget instanceof ProjectComponentWithSelection) {
					// Widgets with their own selection join the editor group so selection can move
					// into them; dispose removes them again.
					fGroup.addChild(fEditor, (ProjectComponentWithSelection) iWidget);
				}
				iListener = new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						// The flag surrounds the write so the resulting custom-data event is not
						// fed back into the widget.
						iSetting = true;
						fEditor.getFileSet().setCustomData(file, ((XmlReader) iWidget.getData()).getXML());
						iSetting = false;
					}
				};
				iWidget.addChangeListener(iListener);
				iExternalChangeListener = new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent e) {
						MJUtilities.runOnEventDispatchThread(new Runnable() {
							@Override
							public void run() {
								// Reloads only for custom-data changes this panel did not cause,
								// checked when the runnable executes.
								if (!iSetting && FileSetInstance.isCustomDataChange(e)) {
									iWidget.setData(fEditor.getFileSet().getCustomData(file));
									// After the reload the file's row is expanded again if the
									// file set still records it as expanded.
									if (fEditor.getFileSet().isCustomDataExpanded(file)) {
										int row = getRowForPath(new TreePath(new Object[] { file }));
										if (row > -1) {
											fTable.expandRow(row);
										}
									}
								}
							}
						});
					}
				};
				// The widget and any table inside it take the tree's background so the panel
				// blends into the row.
				iWidget.getComponent().setBackground(fTable.getBackground());
				JTable table = TreeUtils.findComponent(iWidget.getComponent(), JTable.class);
				if (table != null) {
					table.setBackground(fTable.getBackground());
				}
				XmlReader customData = fEditor.getFileSet().getCustomData(file);
				// With no stored custom data the widget keeps the state its constructor gave it.
				if (customData != null) {
					iWidget.setData(customData);
				}
				setLayout(new BorderLayout(0, 0));
				add(iWidget.getComponent());
				// The file set listener is attached last, once the widget holds the current data
				// and is in the panel.
				fEditor.getFileSet().addPropertyChangeListener(iExternalChangeListener);
			} catch (Exception e) {
				// Any failure during construction, reflective or not, is rethrown as
				// IllegalStateException with the widget class name.
				throw new IllegalStateException("Could not instantiate custom data widget class: '" + customDataWidgetClassName + "'. " +
						"Pleaseensure that it is a public class implementing " + FileDataWidget.class
								.getSimpleName() + " and has a public constructor that takes a " + File.class.getSimpleName()
						+ " parameter.", e);
			}
		}

		File getFile() {
			return iFile;
		}

		void fileChanged() {
			iWidget.fileChanged();
		}

		public void dispose() {
			// Reverses the constructor's registrations, then disposes the widget.
			if (iWidget instanceof ProjectComponentWithSelection) {
				fGroup.removeChild(fEditor, (ProjectComponentWithSelection) iWidget);
			}
			fEditor.getFileSet().removePropertyChangeListener(iExternalChangeListener);
			iWidget.removeChangeListener(iListener);
			iWidget.dispose();
		}
	}

	@Override
	public void fileChanged(final File file) {
		MJUtilities.runOnEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				// Clears the renderer's cached existence checks so missing files are drawn from
				// fresh state.
				fRenderer.flushExistenceCache();
				fTable.revalidate();
				fTable.repaint();

				CustomDataWrapper wrapper = fCustomDataWrappers.get(file);
				// For a removed file every row is collapsed and its panel, if any, is unregistered
				// and disposed; an existing file's panel is told to refresh instead.
				if (!file.exists()) {
					collapseAll();
					if (wrapper != null) {
						fCustomDataWrappers.remove(file);
						wrapper.dispose();
					}
				} else if (wrapper != null) {
					wrapper.fileChanged();
				}
			}
		});

	}

	/**
	 * Key under which the table stores a reference to itself as a client property.
	 */
	public static final String TABLE_CLIENT_PROPERTY = "CustomFileSetTree.Table";

}

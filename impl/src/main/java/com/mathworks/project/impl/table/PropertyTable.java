/*
 * Renders a tree-like table of values on one custom panel rather than on a JTable, and lets the
 * user select rows, expand groups, drag column dividers and edit one cell at a time. The model
 * supplies rows, cell values, text, links and expansion state. The painter draws backgrounds,
 * expanders, text and grid lines, and the column model holds divider positions. A hidden proxy
 * JTable supplies only the header and optional sorting. At most one editor component from the
 * factory sits over the edited cell, and focus tracking closes it. Swing timers animate
 * highlighter fades, changed-cell flashes, expander turns and the folding away of the last column.
 */
package com.mathworks.project.impl.table;

import com.mathworks.mwswing.ComponentUtils;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.textfield.FormatTip;
import com.mathworks.project.impl.textfield.FormattedTextField;
import com.mathworks.services.FontPrefs;
import com.mathworks.util.Converter;
import com.mathworks.util.Holder;
import com.mathworks.util.Pair;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;
import com.mathworks.util.RequestFilter;
import com.mathworks.util.tree.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

/**
 * T is the type of the cell values the model returns; each cell is addressed by a row index and a
 * column index, and column 0 holds the nested name or group text that the expander sits beside.
 */
public final class PropertyTable<T> implements ProjectComponent{
   

    private final PropertyTableModel<T> fModel;
    private final PropertyTablePainter<T> fPainter;
    private final PropertyTableCellEditorFactory<T> fCellEditorFactory;
    private final TableComponent fTable;
    private final PropertyTableColumnModel<T> fColumnModel;
    /**
     * Maps each highlighter to its current opacity from 0.0 to 1.0, which the fade timers step;
     * the map is handed to the painter on every row, and LinkedHashMap keeps the order in which
     * highlighters were added for anything that iterates it.
     */
    private final Map<PropertyTableHighlighter<T>, Double> fHighlighters;
    /**
     * Changes started by animateDataChange that are still fading; fDataChangeTimer steps them and
     * drops each one once its phase reaches 1.
     */
    private final List<DataChange> fDataChanges;
    private final JTableHeader fHeader;
    private final MJScrollPane fScrollPane;
    /**
     * Receives mouse moves over cells and is passed to decorators while painting; it is reset
     * whenever rows change, the panel is resized or the editor bounds are recomputed.
     */
    private final VirtualComponentManager fVirtualComponentManager;
    /**
     * Registered on the keyboard focus manager for "focusOwner" only while an editor is open:
     * added in startEditing, removed in stopEditing and dispose.
     */
    private final PropertyChangeListener fFocusOwnerListener;
    private final KeyboardFocusManager fKeyboardFocusManager;
    private final SelectionModel fSelectionModel;
    
    /**
     * Non-null only while fDataChanges has entries; the timer nulls itself out once the list
     * empties, and the next animateDataChange starts a new one.
     */
    private Timer fDataChangeTimer;
    private PropertyTableContextMenuCustomizer fContextMenuCustomizer;
    private CellPredicate fDefaultPredicate;
    private ParameterRunnable<Integer> fDeleteHandler;
    private ParameterRunnable<T> fClickAction;
    
    /**
     * Never shown; it exists to own the column header and, when sorting is on, the row sorter.
     * foldInLastColumn replaces it with a table built on the temporary column model.
     */
    private JTable fProxyTable;

    private boolean fSortable;
    /**
     * True from the moment a new editor is installed until its 50 ms focus timer fires, so
     * stopEditing calls caused by the focus changes of that setup are ignored.
     */
    private boolean fVetoStopEditing;
    /**
     * Set on the first reshape that is at least MIN_WIDTH wide; after that setColumnWeights
     * throws, because the weights are read only during that first layout.
     */
    private boolean fDividerLocationsInitialized;
    /**
     * Records a foldInLastColumn(true) that arrived before the first layout, so
     * initializeDividerLocationsIfNecessary can replay it once real widths exist.
     */
    private boolean fFoldInLastColumnWhenInitialized;
    private boolean fAllowSelectingExpandableRows;
    private boolean fKeepEditorAlive;
    private boolean fAutoSelectEditableCell;
    private boolean fEnabled = true;
    /**
     * True only while the selection model is resized after a model change, so the selection
     * listener does not scroll to the focused row during that update.
     */
    private boolean fNotifyingStructureChanged;
    
    /**
     * One weight per divider, which is column count minus 1; each weight is a fraction of the
     * panel width that is added to the previous divider position.
     */
    private double[] fColumnWeights;
    
    /**
     * Mac only: the row whose expander is held down, painted as pressed until the mouse is
     * released; -1 when none.
     */
    private int fPressedExpanderRow = -1;
    /**
     * Current frame of the expander animation, counted from 0 (expanded) to the painter's
     * collapsed phase index; fMovingExpanderRow names the animating row or is -1.
     */
    private int fMovingExpanderPhase;
    private int fMovingExpanderRow = -1;
    /**
     * Divider found under the last mouse press, or -1 when the press missed every divider; only a
     * non-negative index lets a drag move a divider.
     */
    private int fCurrentDividerIndex = -1;
    /**
     * Pixels added to the scroll pane's preferred width. It is negative while the last column is
     * folded in, and it is animated back to 0 on fold-out.
     */
    private int fScrollPaneAdjustment;
    /**
     * Incremented by each new scroll-pane animation; a running timer whose captured index no
     * longer matches stops itself, so only the latest fold-in or fold-out animation runs.
     */
    private int fActiveAdjustmentIndex;
    
    /**
     * Height of one row's content in pixels, excluding the grid line: font ascent plus descent
     * plus 5. Row pitch everywhere is this plus the painter's grid line height.
     */
    private Integer fLastLineHeight;
    private Integer fPreferredWidth;
    /**
     * Cached row count used for the preferred and viewport sizes; it is refreshed on every model
     * change and again in paintComponent if it has drifted from the model.
     */
    private Integer fLastLineCount;
    
    /**
     * The open editor, or null when no cell is being edited; the three fields below describe the
     * cell it was opened on and are only meaningful while it is non-null.
     */
    private PropertyTableCellEditor<T> fCurrentCellEditor;
    private T fCurrentEditingValue;
    private int fCurrentEditingRow;
    private int fCurrentEditingColumn;
    
    /**
     * Horizontal range, in panel coordinates, within which the divider picked on mouse press may
     * be dragged; it is recomputed on each press.
     */
    private int fLeftDragLimit;
    private int fRightDragLimit;
    
    private boolean fPreferToShowAllRows;
    /**
     * Non-null while the last column is folded in; it is a column model without that column, and
     * getActiveColumnModel returns it in place of fColumnModel.
     */
    private PropertyTableColumnModel<T> fTemporaryColumnModel;

    /**
     * When true, the delayed focus-lost check does not stop editing; startEditing clears it each
     * time an editor opens.
     */
    private boolean fOverrideStopEditingOnFocusLost;

    /**
     * Client property set on the inner panel by setNoStretch and tested by
     * NO_STRETCH_COMPONENT_PREDICATE.
     */
    private final static String NO_STRETCH_PROPERTY = "SettingsTable.NoStretch";
    
    /**
     * A JDialog whose content pane carries this client property, with this PropertyTable as its
     * value, is treated as part of the editor, so moving focus into it does not end editing.
     */
    public static final String CELL_EDITOR_DIALOG = "PropertyTable-cell-editor-dialog";
    /**
     * Any reshape narrower than this collapses the panel to 0 by 0 and skips the metric and
     * divider setup.
     */
    private static final int MIN_WIDTH = 100;
    /**
     * The inner panel stores its owning PropertyTable under this key, so code that holds only the
     * Swing component can reach the widget.
     */
    public static final String TABLE_CLIENT_PROPERTY = "PropertyTable.Table";
    
    public static final Predicate<Component> COMPONENT_PREDICATE = TreeUtils.instanceOf(PropertyTable.TableComponent.class);
    
    /**
     * Matches only the inner panels whose owner called setNoStretch(true); the == test works
     * because autoboxing true yields the shared Boolean.TRUE instance.
     */
    public static final Predicate<Component> NO_STRETCH_COMPONENT_PREDICATE = new Predicate<Component>() {
        @Override
        public boolean accept(Component component) {
            return COMPONENT_PREDICATE.accept(component) && ((JComponent) component).getClientProperty(NO_STRETCH_PROPERTY) == Boolean.TRUE;
        }
    };
    
    /**
     * Creates an uneditable PropertyTable widget with the specified model.
     * @param valuesModel the model whose values are to be displayed.
     */
    @SuppressWarnings("unchecked")
    public PropertyTable(PropertyTableModel<T> valuesModel) {
        // A factory that never creates an editor makes startEditing return before anything
        // changes, so no cell of this table can be edited.
        this(valuesModel, new PropertyTableCellEditorFactory<T>() {
            @Override
            public PropertyTableCellEditor<T> createWidget(PropertyTable<T> table, int row, int column, T value) {
                return null;
            }});
    }
    
    /**
     * Creates an editable PropertyTable widget with the specified model and cell editor factory.
     * @param model the model whose data is to be displayed.
     * @param dialogWidgetFactory a factory for creating cell editor components. If it creates no editor, the cell will not be editable.
     */
    public PropertyTable(PropertyTableModel<T> model, PropertyTableCellEditorFactory<T> dialogWidgetFactory) {
        // Order matters here: the painter must exist before initializeMetrics reads its grid
        // sizes, and fTable must exist before the column and virtual component managers, which are
        // given it.
        fModel = model;
        // Selection asks isRowSelectable, so rows that are primary group headers can never become
        // selected.
        fSelectionModel = new SelectionModel(new Predicate<Integer>() {
            @Override
            public boolean accept(Integer object) {
                return isRowSelectable(object);
            }});
        fDataChanges = new ArrayList<DataChange>();
        fPainter = PlatformInfo.isMacintosh() ? new MacPropertyTablePainter<T>() : new DefaultPropertyTablePainter<T>();
        fCellEditorFactory = dialogWidgetFactory;
        fAutoSelectEditableCell = true;
        fTable = new TableComponent();
        fHighlighters = new LinkedHashMap<PropertyTableHighlighter<T>, Double>();
        fColumnModel = new PropertyTableColumnModel<T>(this, fModel.getColumns(), fTable);
        fVirtualComponentManager = new VirtualComponentManager(fTable);
        initializeMetrics();

        // The proxy has one row and shares fColumnModel; only its header is ever placed on screen.
        fProxyTable = new JTable(1, fModel.getColumnCount());
        fProxyTable.setColumnModel(fColumnModel);
        fHeader = fProxyTable.getTableHeader();
        fColumnModel.setHeader(fHeader);

        // Opens the header context menu on a press on the Mac and on a click elsewhere; the
        // customizer gets row -1 to mark that the header, not a row, was clicked.
        fHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (!PlatformInfo.isMacintosh()) {
                    handleMenu(event);
                }
            }
            
            @Override
            public void mousePressed(MouseEvent event) {
                if (PlatformInfo.isMacintosh()) {
                    handleMenu(event);
                }
            }
            
            private void handleMenu(MouseEvent event) {
                if (event.getClickCount() == 1 && !SwingUtilities.isLeftMouseButton(event)) {
                    if (fContextMenuCustomizer != null) {
                        int columnIndex = getColumnAtPoint(event.getPoint());
                        MJPopupMenu menu = new MJPopupMenu();
                        menu.setName("PropertyTable.contextMenu");
                        // The menu is shown only if the customizer added items to it; an empty
                        // popup is never displayed.
                        int menuLength = menu.getComponentCount();
                        fContextMenuCustomizer.customize(menu, -1, columnIndex);
                        if (menu.getComponentCount() > menuLength) {
                            menu.show(fHeader, event.getX(), event.getY());
                        }
                    }
                }
            }});
        
        // Default weights split the width evenly: with 3 columns there are 2 weights of 1/3, which
        // puts the dividers at 1/3 and 2/3 of the panel width.
        fColumnWeights = new double[fModel.getColumnCount() - 1];
        Arrays.fill(fColumnWeights, 1.0 / fModel.getColumnCount());
        // The preferred width includes fScrollPaneAdjustment, so a negative adjustment narrows the
        // pane until the last column is off its right edge.
        fScrollPane = new MJScrollPane(fTable) {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                return new Dimension((int) (size.getWidth() + fScrollPaneAdjustment), (int) size.getHeight());
            }};
        fScrollPane.setBorder(null);
        fScrollPane.setColumnHeaderView(fHeader);
        // Fills the space above the vertical scroll bar with a blank header cell so the header row
        // looks continuous.
        fScrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, new CornerComponent());

        fKeyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Not on the Mac: when focus leaves the table, a 500 ms one-shot timer checks again and
        // stops editing only if focus is still outside and neither override flag is set. It
        // commits the value and does not pull focus back to the table.
        fFocusOwnerListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (!PlatformInfo.isMacintosh() && isFocusOutOfTable()) {
                    Timer timer = new Timer(500, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            if (!fOverrideStopEditingOnFocusLost && isFocusOutOfTable() && !fKeepEditorAlive) {
                                stopEditing(false, false);
                                
                                // if cell editing stopped, the cell will repaint
                                fTable.revalidate();
                                fTable.repaint();
                            }
                        }});
                    timer.setRepeats(false);
                    timer.start();
                }
            }};
        
        fTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // Taking focus here makes the panel's processKeyEvent receive the navigation and
                // editing keys that follow the click.
                fTable.requestFocus();
                
                int rowIndex = getRowAtPoint(event.getPoint());
                int columnIndex = getColumnAtPoint(event.getPoint());
                
                // getRowAtPoint returns -1 at or beyond the row count; this upper bound also keeps
                // any such index out of the model.
                if ((rowIndex >= 0) && (rowIndex < fModel.getRowCount())) {
                    // On the Mac the expander is drawn pressed and toggles on release; elsewhere
                    // it toggles as soon as it is pressed.
                    if (isOnExpander(event.getPoint(), rowIndex)) {
                        if (PlatformInfo.isMacintosh()) {
                            fPressedExpanderRow = rowIndex;
                            fTable.revalidate();
                            fTable.repaint();
                        } else {
                            startExpandOrCollapse(rowIndex);
                        }
                    } else {
                        // A press inside a cell link's bounds is forwarded to the link component
                        // and ends handling, so it neither selects the row nor starts editing.
                        if (rowIndex >= 0 && columnIndex >= 0 && fModel.getColumnLink(rowIndex, columnIndex) != null) {
                            Component linkComponent = fModel.getColumnLink(rowIndex, columnIndex);
                            if (linkComponent.getBounds().contains(event.getPoint())) {
                                linkComponent.dispatchEvent(event);
                                return;
                            }
                        } else if (isRowSelectable(rowIndex) && (fPainter.getGridLineWidth() == 0 || getDividerIndex(event.getX()) == -1)) {
                            if (fCurrentCellEditor != null) {
                                // Values are compared by reference: pressing any cell other than
                                // the edited one commits and closes the open editor first.
                                if (fCurrentEditingValue != fModel.getValue(rowIndex, columnIndex)) {
                                    stopEditing(false);
                                }
                            }

                            // A non-left press keeps a multi-row selection, so a context menu can
                            // act on all of it; with one row or none it selects the pressed row.
                            if (event.getButton() != 1) {
                                if (fSelectionModel.getSelectedRowCount() <= 1) {
                                    fSelectionModel.select(rowIndex);
                                }
                            } else {
                                fSelectionModel.mousePressed(rowIndex, isControlDown(event), event.isShiftDown());
                            }
                            
                            // a plain left click on a value switches it to edit mode,
                            // except on the Mac; the button number is checked
                            // instead of event.isPopupTrigger()
                            if (!PlatformInfo.isMacintosh() 
                             && event.getButton() == MouseEvent.BUTTON1
                             && !isControlDown(event) 
                             && !event.isShiftDown())
                            {
                                // With auto-select on, a click on a non-editable column targets
                                // the next column. For example, a click on name column 0 edits
                                // column 1, and because column 0 is not editable, the editor opens
                                // without being activated.
                                int value = columnIndex;
                                
                                if (!fModel.isColumnEditable(value) && fAutoSelectEditableCell) {
                                    value++;
                                }

                                if (columnIndex >= 0 && value < getActiveColumnModel().getColumnCount()  
                                        && fModel.isColumnEditable(value) && isEnabled(rowIndex, value))
                                {
                                    // The screen position of the click goes to editors that
                                    // implement ClickSensitiveCellEditor.
                                    Point screenPoint = event.getPoint();
                                    SwingUtilities.convertPointToScreen(screenPoint, (Component)event.getSource());
                                    startEditing(rowIndex, value, screenPoint, !fModel.isColumnEditable(columnIndex));
                                }
                            }
                        }
                    }
                }
                
                if (PlatformInfo.isMacintosh() && event.getButton() == MouseEvent.BUTTON1) {
                    
                    // on a MAC, a single click raises the dropdown menu
                    showMacValueDropdownIfApplicable(rowIndex, getColumnAtPoint(event.getPoint()));
                    
                }
                else if (PlatformInfo.isMacintosh() && event.getClickCount() == 1 && fContextMenuCustomizer != null && rowIndex > -1 && columnIndex > -1){
                    //on macs, context menu creation happens in mouse pressed (multi platform support is done in mouse click)
                    handleContextMenu(event, rowIndex, columnIndex);
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Mac only: releasing the mouse over an expander clears the pressed look and then
                // starts the expand or collapse.
                int rowIndex = getRowAtPoint(event.getPoint());
                if (PlatformInfo.isMacintosh()) {
                    if (rowIndex >= 0 && rowIndex < fModel.getRowCount() && isOnExpander(event.getPoint(), rowIndex)) {
                        fPressedExpanderRow = -1;
                        fTable.revalidate();
                        fTable.repaint();
                        startExpandOrCollapse(rowIndex);
                    }
                }
            }

            
            @Override
            public void mouseClicked(MouseEvent event) {
                int rowIndex = getRowAtPoint(event.getPoint());
                int columnIndex = getColumnAtPoint(event.getPoint());
                
                // The link check repeats the one in mousePressed, so a click on a link also skips
                // the Mac editing, the context menu and the click action.
                if (rowIndex >= 0 && columnIndex >= 0 && fModel.getColumnLink(rowIndex, columnIndex) != null && fModel.getColumnLink(rowIndex, columnIndex).getBounds().contains(event.getPoint())) {
                	// the link handles the click itself
                	return;
                }
                
                if (rowIndex >= 0) {
                    if (PlatformInfo.isMacintosh() && event.getClickCount() == 2) {
                        // on the mac, double click allows for interactive editing
                        if (fModel.isColumnEditable(columnIndex) && isEnabled(rowIndex, columnIndex)) {
                            Point screenPoint = event.getPoint();
                            SwingUtilities.convertPointToScreen(screenPoint, (Component)event.getSource());
                            startEditing(rowIndex, columnIndex, screenPoint, false);
                        }
                    }
                    else if (!PlatformInfo.isMacintosh() && event.getClickCount() == 1 && !SwingUtilities.isLeftMouseButton(event) && fContextMenuCustomizer != null && rowIndex > -1 && columnIndex > -1){
                        //on macs, context menu creation happens in mouse pressed (multi platform support is done in mouse click)
                        handleContextMenu(event, rowIndex, columnIndex);
                    }
                    else if (event.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(event) && fClickAction != null && rowIndex >= 0 && !fModel.isPrimaryGroupHeader(rowIndex) && columnIndex >= 0) {
                    	fClickAction.run(fModel.getValue(rowIndex, columnIndex));
                    }
                }
            }
            
            // Builds a fresh menu on each request and shows it at the mouse position over the
            // panel.
            private void handleContextMenu(MouseEvent event, int rowIndex, int columnIndex) {
                MJPopupMenu menu = new MJPopupMenu();
                menu.setName("PropertyTable.contextMenu");
                int menuLength = menu.getComponentCount();
                fContextMenuCustomizer.customize(menu, rowIndex, columnIndex);
                // In some cases, the menu might still be empty.
                if (menu.getComponentCount() > menuLength) {
                    menu.show(fTable, event.getX(), event.getY());
                }
            }
            
        });

        fTable.setFocusable(true);
        
        // Divider dragging exists only when the painter draws vertical grid lines; the press
        // handler above uses the same width test before it treats a press as a selection.
        if (fPainter.getGridLineWidth() > 0) {
            addColumnDragSupport(fTable);
        }

        addVirtualComponentSupport(fTable);
        
        // Redraws run through updateTable.request(), so the model listener below never repaints
        // directly. Each redraw runs on the event dispatch thread and also revalidates the current
        // project client's component, if there is one.
        final RequestFilter updateTable = new RequestFilter(new Runnable() {
            public void run() {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        fTable.revalidate();
                        fTable.repaint();
                        
                        if (ProjectGUI.getInstance().getCurrentClient() != null) {
                            ProjectGUI.getInstance().getCurrentClient().getComponent().revalidate();
                            ProjectGUI.getInstance().getCurrentClient().getComponent().repaint();
                        }
                    }});
            }});
        
        // On any model change the selection is resized to the new row count, virtual components
        // are dropped and a preferredSize change is fired, so the scroll pane lays out again for
        // the new height.
        fModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                fNotifyingStructureChanged = true;
                fSelectionModel.structureChanged(fModel.getRowCount());
                fNotifyingStructureChanged = false;
                fVirtualComponentManager.reset();
                
                // The old size must be read before fLastLineCount is updated, since
                // getPreferredSize is derived from it. For example, with a 21 px pitch, going from
                // 10 to 12 rows changes the height from 210 to 252.
                Dimension oldPrefSize = fTable.getPreferredSize();
                fLastLineCount = fModel.getRowCount();
                fTable.firePropertyChange("preferredSize", oldPrefSize, fTable.getPreferredSize());

                // delegate redrawing to a filter request, for performance reasons when multiple 
                // change events are issued within the same event.
                updateTable.request(); 
            }});
        
        // A resize moves every cell, so the editor, if any, is repositioned over its cell.
        fTable.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent event) {
                fVirtualComponentManager.reset();
                if (fCurrentCellEditor != null) {
                    updateCellEditorBounds();
                    fTable.revalidate();
                    fTable.repaint();
                }
            }});

        fTable.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent event) {
                fTable.revalidate();
                fTable.repaint();
            }

            public void focusLost(FocusEvent event) {
                fTable.revalidate();
                fTable.repaint();
            }});
        
        // Navigation keys change the focused row; this listener keeps that row scrolled into view,
        // except while a model change is being applied.
        fSelectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // scroll the focused row into view on selection change, for example
                // when the user is using the arrow keys to navigate the property table
                int focusedRow = fSelectionModel.getFocusedRow();
                if (!fNotifyingStructureChanged && (focusedRow >= 0) && (focusedRow < fModel.getRowCount())) {
                    fTable.scrollRectToVisible(getRowRect(focusedRow));
                }
                
                fTable.revalidate();
                fTable.repaint();
            }});
    }
    
    public void setName(String name) {
    	fTable.setName(name);
    }
    
    public String getName() {
    	return fTable.getName();
    }

    /**
     * Sets the bounds of the current cell editor. This is needed when the cell that the
     * cell editor is editing changes size.
     */
    public void updateCellEditorBounds() {
    	// Runs even with no editor, so callers can use it to drop virtual components after a size
    	// change.
    	fVirtualComponentManager.reset();
    	if (fCurrentCellEditor == null) {
    		return;
    	}
    	Rectangle2D cellRect = getCellRect(fCurrentEditingRow, fCurrentEditingColumn);
    	if (fCurrentEditingColumn == 0) {
    		int nestLevel = fModel.getNestLevel(fCurrentEditingRow);
    		if (nestLevel == 1) {
    			// implement the special case for groups
    			cellRect.setRect(cellRect.getX() + 16.0, cellRect.getY(), cellRect.getWidth() - 16.0, cellRect.getHeight());
    		} else {
    			// keep the editor text box aligned with the read only text
    			MutablePaintContext context = new MutablePaintContext<T>();
    			context.rowIndex = fCurrentEditingRow;
    			context.nestLevel = nestLevel;
    			context.rowRect = cellRect;
    			Rectangle2D expanderRect = fPainter.getExpanderRect(context.getRowContext());
    			
    			cellRect.setRect(
    					(expanderRect.getX()+expanderRect.getWidth()) + 8.0, 
    					cellRect.getY(), cellRect.getX()+cellRect.getWidth() - 
    						(expanderRect.getX()+expanderRect.getWidth()) - 8.0, 
    					cellRect.getHeight());
    		}
    	}
    	
    	fCurrentCellEditor.getComponent().setBounds((int) cellRect.getX() - (PlatformInfo.isMacintosh() ? 2 : 0), 
    			(int) cellRect.getY(), (int)cellRect.getWidth(), (int) cellRect.getHeight());
    	fCurrentCellEditor.getComponent().revalidate();
    }
   
    public void setContextMenuCustomizer(PropertyTableContextMenuCustomizer contextMenuCustomizer) {
        fContextMenuCustomizer = contextMenuCustomizer;
    }
    
    public void setDefaultPredicate(CellPredicate defaultPredicate) {
        fDefaultPredicate = defaultPredicate;
    }
    
    public CellPredicate getDefaultPredicate() {
        return fDefaultPredicate;
    }
    
    public void setDeleteHandler(ParameterRunnable<Integer> deleteHandler) {
        fDeleteHandler = deleteHandler;
    }
    
    public void setClickAction(ParameterRunnable<T> action) {
    	fClickAction = action;
    }
    
    /**
     * Turns on sorting by letting the proxy table create its own sorter; the listener forwards the
     * first sort key's column and direction to the model. A sorter is added only once per proxy
     * table, and passing false only clears the flag.
     */
    public void setSortable(boolean sortable) {
        fSortable = sortable;
        if (fSortable) {
            if (fProxyTable.getRowSorter() == null) {
                fProxyTable.setAutoCreateRowSorter(sortable);
                fProxyTable.getRowSorter().addRowSorterListener(new RowSorterListener() {
                    public void sorterChanged(RowSorterEvent event) {
                        List<? extends RowSorter.SortKey> sortKeys = fProxyTable.getRowSorter().getSortKeys();
                        if (sortKeys != null && !sortKeys.isEmpty()) {
                            fModel.sort(sortKeys.get(0).getColumn(), 
                                    sortKeys.get(0).getSortOrder() == SortOrder.DESCENDING, true);
                        }
                    }});
            }
        }
    }
    
    public void setAllowSelectingExpandableRows(boolean allowSelectingExpandableRows) {
    	fAllowSelectingExpandableRows = allowSelectingExpandableRows;
    }
    
    /**
     * The line height is font ascent plus descent plus 5. Each column's width is its header text
     * scaled by 3.2 for column 0 and 2.5 for the others, or its widest cell text if that is
     * larger; the widths are summed with a floor of 350. For example, headers of 40 and 30 px with
     * cells up to 100 px give 128 + 100 = 228, so the result is 350.
     */
    private void initializeMetrics() {
        fPreferredWidth = 0;
        // A 1 by 1 image supplies a Graphics to measure text with before the panel is displayable;
        // it is disposed at the end.
        Graphics2D graphics = (Graphics2D) new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        graphics.setFont(getTableFont());
        FontMetrics metrics = graphics.getFontMetrics();
        fLastLineHeight = metrics.getAscent() + metrics.getDescent() + 5;
        fLastLineCount = fModel.getRowCount();
        
        for (int i = 0; i < fModel.getColumnCount(); i++) {
            int width = (int) (metrics.getStringBounds(fModel.getColumnName(i), graphics).getWidth() * (i == 0 ? 3.2 : 2.5));
            for (int j = 0; j < fModel.getRowCount(); j++) {
                width = Math.max(width, (int)metrics.getStringBounds(fModel.getColumnText(j, i), graphics).getWidth());
            }
            fPreferredWidth += width;
        }
        fPreferredWidth = Math.max(350, fPreferredWidth);
        graphics.dispose();
    }
    
    public void setAutoSelectEditableCell(boolean autoSelect) {
        fAutoSelectEditableCell = autoSelect;
    }
    
    /**
     * If set, losing focus does not stop editing. The flag is cleared
     * whenever editing starts.
     */
    public void setKeepEditorAlive(boolean keepEditorAlive) {
    	fKeepEditorAlive = keepEditorAlive;
    }
    
    public boolean isKeepingEditorAlive() {
    	return fKeepEditorAlive;
    }
    
    /**
     * Only stores the flag; isEnabled(row, column) and painting read it, and a repaint has to be
     * requested separately.
     */
    public void setEnabled(boolean enabled) {
        fEnabled = enabled;
    }
    
    public boolean isEnabled() {
        return fEnabled;
    }
    
    /**
     * A cell counts as enabled only when both the whole table and the model's own check for that
     * cell allow it.
     */
    public boolean isEnabled(int rowIndex, int columnIndex) {
        return fEnabled && fModel.isEnabled(rowIndex, columnIndex);
    }
    
    /**
     * Removes every child of the panel, including an open editor's component, before the model
     * filters on the new text.
     */
    public void setSearchText(String text) {
        fTable.removeAll();
        fModel.setSearchText(text);
        fTable.revalidate();
        fTable.repaint();
    }
    
    public void setHeaderVisible(boolean visible) {
        fScrollPane.setColumnHeaderView(visible ? fHeader : null);
    }
    
    public void setNoStretch(boolean noStretch) {
        fTable.putClientProperty(NO_STRETCH_PROPERTY, noStretch);
    }

    /**
     * The array must have one entry per divider and be set before the first layout; it is cloned,
     * so later changes by the caller have no effect.
     */
    public void setColumnWeights(double[] columnWeights) {
        if (fDividerLocationsInitialized) {
            throw new IllegalStateException("The column weights must be set at initialization time");
        }
        fColumnWeights = columnWeights.clone();
    }
    
    public void addHighlighter(PropertyTableHighlighter<T> highlighter) {
        animateHighlighterTransition(highlighter, true, false);
    }
    
    public void removeHighlighter(PropertyTableHighlighter<T> highlighter) {
        animateHighlighterTransition(highlighter, false, false);
    }
    
    // Remove the specified highlighter and add the replacement highlighter.
    public void swapHighlighter(PropertyTableHighlighter<T> remove, PropertyTableHighlighter<T> add) {
        if (remove == null) {
            addHighlighter(add);
        } else if (add == null) {
            removeHighlighter(remove);
        } else {
            animateHighlighterTransition(remove, false, true);
            animateHighlighterTransition(add, true, true);
        }
    }
    
    public PropertyTableModel<T> getModel() {
        return fModel;
    }
    
    public JComponent getComponent() {
        return fScrollPane;
    }

    public void repaint() {
        fTable.revalidate();
        fTable.repaint();
    }
    
    /**
     * Stops focus tracking and releases the model and any open editor; the timers that are already
     * running are not stopped here.
     */
    public void dispose() {
        fModel.dispose();
        if (fCurrentCellEditor != null) fCurrentCellEditor.dispose();
        fContextMenuCustomizer = null;
        fDefaultPredicate = null;
        fKeyboardFocusManager.removePropertyChangeListener("focusOwner", fFocusOwnerListener);
    }
    
    public int getRowAtPoint(Point point) {
        // Row index is y divided by the row pitch. For example, line height 20 and grid height 1
        // give a pitch of 21, so y = 45 is row 2. An index at or past the row count gives -1.
        int rowIndex = (int) (point.getY() / (fLastLineHeight + fPainter.getGridLineHeight()));
        return rowIndex >= fModel.getRowCount() ? -1 : rowIndex;
    }
    
    public int getColumnAtPoint(Point point) {
        return getActiveColumnModel().getColumnIndexAtX((int) point.getX());
    }
    
    /**
     * True only when the whole row rectangle, grid line excluded, lies inside the visible area.
     */
    public boolean isRowVisible(int rowIndex) {
        return fTable.getVisibleRect().contains(getRowRect(rowIndex));
    }
    
    public void scrollRowToVisible(int rowIndex) {
        fTable.scrollRectToVisible(getRowRect(rowIndex));
    }
    
    public boolean isRowSelectable(int rowIndex) {
        return !fModel.isPrimaryGroupHeader(rowIndex);
    }
    
    public void clearSelection() {
        fSelectionModel.clearSelection();
    }
    
    public SelectionModel getSelectionModel() {
        return fSelectionModel;
    }

    /**
     * The result follows the order of getSelectedRows and leaves out rows whose value in the given
     * column is null.
     */
    public List<T> getSelectedValues(int columnIndex) {
        List<T> selectedValues = new LinkedList<T>();
        for (int rowIndex : fSelectionModel.getSelectedRows()) {
            T value = fModel.getValue(rowIndex, columnIndex);
            if (value != null) {
                selectedValues.add(value);
            }
        }
        return selectedValues;
    }

    /**
     * Row rectangles span the panel width and exclude the grid line. For example, line height 20
     * and grid height 1 place row 3 at y = 63 with height 20.
     */
    public Rectangle getRowRect(int rowIndex) {
        return new Rectangle(0, rowIndex * (fPainter.getGridLineHeight() + fLastLineHeight), fTable.getWidth(), fLastLineHeight);
    }
    
    /**
     * Column 0 runs from x = 0 to divider 0; each other column starts one grid width plus 1 past
     * the previous divider, and the last one extends to the panel edge. For example, dividers at
     * 100 and 200 with grid width 1 give column 1 x = 102 and width 100, and column 2 x = 202.
     */
    public Rectangle getCellRect(int rowIndex, int columnIndex) {
        Rectangle rect = getRowRect(rowIndex);
        if (columnIndex == 0) {
            rect.width = getActiveColumnModel().getDividerLocation(0);
        } else {
            int offset = 1 + fPainter.getGridLineWidth();
            rect.x = getActiveColumnModel().getDividerLocation(columnIndex - 1) + offset;
            if (columnIndex < getActiveColumnModel().getColumnCount() - 1) {
                rect.width = getActiveColumnModel().getDividerLocation(columnIndex) - rect.x + offset;
            } else {
                rect.width = fTable.getWidth() - rect.x;
            }
        }
        return rect;
    }
    
    /**
     * The menu's x is the divider left of the column, so columnIndex is expected to be at least 1.
     */
    public void showPopupMenu(JPopupMenu menu, int rowIndex, int columnIndex) {
        java.awt.geom.Rectangle2D rect = getRowRect(rowIndex);
        menu.show(fTable, (int) getActiveColumnModel().getDividerLocation(columnIndex - 1), (int) rect.getY());
    }

    public void convertPointToScreen(Point point) {
        SwingUtilities.convertPointToScreen(point, fTable);
    }
    
    /**
     * The shrink is the width of the last column: with a 500 px panel, no adjustment yet and the
     * last divider at 350, it is -150. Without immediately it is animated; with immediately before
     * the first layout, the request is stored and replayed.
     */
    public void foldInLastColumn(boolean immediately) {
        int adjustment;
        
        adjustment = -(fTable.getWidth() - fScrollPaneAdjustment - fColumnModel.getDividerLocation(fModel.getColumnCount() - 2));
        
        if (immediately) {
            // the table size can't be trusted before the dividers are initialized;
            // fold in once initialization happens
            if (fTable.getWidth() == 0 || !fDividerLocationsInitialized) {
                fFoldInLastColumnWhenInitialized = true;
                return;
            }
            
            fScrollPaneAdjustment = adjustment;
            ((JComponent) fScrollPane.getParent()).revalidate();
            fScrollPane.getParent().repaint();
        } else {
            animateScrollPaneAdjustment(adjustment);
        }
        
        // Builds a column model without the last column, copies the remaining divider positions
        // into it, and gives it a new proxy table and header, so hit tests and painting stop
        // seeing the folded column.
        List<PropertyTableColumn<T>> columns = fModel.getColumns();
        columns.remove(columns.size() - 1);
        fTemporaryColumnModel = new PropertyTableColumnModel<T>(this, columns, fTable);
        for (int i = 0; i < columns.size() - 1;  i++) {
            fTemporaryColumnModel.setDividerLocation(i, fColumnModel.getDividerLocation(i));
        }
        fProxyTable = new JTable(1, columns.size());
        // The new proxy table has no sorter yet, so sorting is set up again on it when it was on
        // before.
        if (fSortable) {
            setSortable(true);
        }
        fProxyTable.setColumnModel(fTemporaryColumnModel);
        JTableHeader tableHeader = fProxyTable.getTableHeader();
        fTemporaryColumnModel.setHeader(tableHeader);
        fScrollPane.setColumnHeaderView(tableHeader);
    }

    /**
     * Animates the adjustment back to 0; when it arrives, the divider positions and the original
     * header are restored and the temporary column model is disposed.
     */
    public void foldOutLastColumn() {
        animateScrollPaneAdjustment(0);
    }
    
    /**
     * Snapshots every cell's text, runs the change, and marks the cells whose text now differs.
     * Only the cells that existed before the run are compared.
     */
    public void animateDataChange(Runnable runnable, Runnable callback) {
        Set<Pair<Integer, Integer>> affectedCells = new HashSet<Pair<Integer, Integer>>();
        
        String[][] previousTexts = new String[fModel.getRowCount()][fModel.getColumnCount()];
        for (int i = 0; i < previousTexts.length; i++) {
            for (int j = 0; j < previousTexts[i].length; j++) {
                previousTexts[i][j] = fModel.getColumnText(i, j);
            }
        }

        runnable.run();

        for (int i = 0; i < previousTexts.length; i++) {
            for (int j = 0; j < previousTexts[i].length; j++) {
                if (!fModel.getColumnText(i, j).equals(previousTexts[i][j])) {
                    affectedCells.add(new Pair<Integer, Integer>(i, j));
                }
            }
        }
        
        // The callback runs right after the change, before any animation has started.
        callback.run();
        
        // The DataChange keeps the runnable and runs it a second time when its fade reaches zero.
        fDataChanges.add(new DataChange(runnable, affectedCells));
        
        // All pending changes share one 50 ms timer; each tick steps every change, repaints while
        // any is still fading, and drops the ones that have finished.
        if (fDataChangeTimer == null) {
            fDataChangeTimer = new Timer(50, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    for (DataChange dataChange : new ArrayList<DataChange>(fDataChanges)) {
                        if (dataChange.step()) {
                            fTable.revalidate();
                            fTable.repaint();
                        } else {
                            fDataChanges.remove(dataChange);
                        }
                    }
                    
                    if (fDataChanges.isEmpty()) {
                        fDataChangeTimer.stop();
                        fDataChangeTimer = null;
                    }
                }});
            fDataChangeTimer.start();
        }
    }
    
    /**
     * Returns the phase of the first pending change that touched the cell, or 1 when no pending
     * change touched it, which means fully settled.
     */
    public double getDataChangePhase(int rowIndex, int columnIndex) {
        for (DataChange dataChange : fDataChanges) {
            if (dataChange.isAffected(rowIndex, columnIndex)) {
                return dataChange.getPhase();
            }
        }
        return 1;
    }
    
    /**
     * The phase starts at 0.9 and falls by 0.1 per step; once it reaches zero or below, the
     * changer runs again and the phase climbs from 0.1. step returns false once it reaches 1.
     */
    private class DataChange {
        private final Runnable fChanger;
        private final Set<Pair<Integer, Integer>> fAffectedCells;
        
        private double fPhase;
        private double fIncrement;
        
        DataChange(Runnable changer, Set<Pair<Integer, Integer>> affectedCells) {
            fChanger = changer;
            fAffectedCells = affectedCells;
            fPhase = 0.9;
            fIncrement = -0.1;
        }
        
        public boolean step() {
            fPhase += fIncrement;
            if (fPhase <= 0) {
                fChanger.run();
                fIncrement = 0.1;
                fPhase = 0.1;
            }
            return fPhase < 1;
        }
        
        public double getPhase() {
            return fPhase;
        }
        
        public boolean isAffected(int rowIndex, int columnIndex) {
            return fAffectedCells.contains(new Pair<Integer, Integer>(rowIndex, columnIndex));
        }
    }

    
    public void setPreferToShowAllRows(boolean preferToShowAllRows) {
        fPreferToShowAllRows = preferToShowAllRows;
    }

    /**
     * Checks is the component passed in is an editor for this property table cell
     * 
     * @param component component to check 
     * @return boolean indicating if this component is an editor for the property table
     */
    public boolean isEditor(Component component) {
        // True for the editor's component and any component that ComponentUtils.isChild reports as
        // inside it, and always false while nothing is being edited.
        return (fCurrentCellEditor != null) && ComponentUtils.isChild(component, fCurrentCellEditor.getComponent());
    }
    
    public boolean isEditing() {
        return fCurrentCellEditor != null;
    }
    
    public T getEditingValue() {
        return fCurrentEditingValue;
    }
    
    public void startEditing(int rowIndex, int columnIndex, boolean secondControlPress) {
        startEditing(rowIndex, columnIndex, null, secondControlPress);
    }

    /**
     * 
     * @param rowIndex row of the cell to edit
     * @param columnIndex column of the cell to edit
     * @param screenPoint screen coordinates of click at which editing starts (can be null)
     * @param secondControlPress if true, the editor is not activated
     */
    public void startEditing(int rowIndex, int columnIndex, Point screenPoint, boolean secondControlPress) {
    	// The value, and then the widget, are checked before the open editor is touched, so a
    	// click on a cell that cannot be edited leaves the current editor open.
    	fOverrideStopEditingOnFocusLost = false;
    	fKeepEditorAlive = false;
        Object value = fModel.getValue(rowIndex, columnIndex);
        if (value == null) return; 
        
        PropertyTableCellEditor<T> cellEditorWidget = fCellEditorFactory.createWidget(this, rowIndex, columnIndex, (T) value);
        if (cellEditorWidget == null) return;
        if (cellEditorWidget instanceof ClickSensitiveCellEditor)
        	((ClickSensitiveCellEditor)cellEditorWidget).setInitialClickPoint(screenPoint);

        // Clearing the veto first makes sure the previous editor is committed and closed even if
        // its own setup timer has not fired yet.
        if (fCurrentCellEditor != null) {
            fVetoStopEditing = false;
            stopEditing(false);
        }
        
        // The veto stays set until the timer below fires, so focus changes caused by adding and
        // focusing the new component cannot close it at once.
        fVetoStopEditing = true;
        cellEditorWidget.loadData((T) value, fModel.getColumnText(rowIndex, columnIndex));
        fCurrentEditingValue = (T) value;
        fCurrentEditingRow = rowIndex;
        fCurrentEditingColumn = columnIndex;
        fCurrentCellEditor = cellEditorWidget;
        
        fTable.removeAll();
        
        getCellRect(rowIndex, columnIndex);
        
        if (fCurrentCellEditor.getComponent() != null) {
            fTable.add(fCurrentCellEditor.getComponent());
            updateCellEditorBounds();
            fTable.revalidate();
            fTable.repaint();
            
            // After 50 ms the editor gets focus and, unless secondControlPress is set, is
            // activated; the check for null covers an editor closed in the meantime.
            Timer timer = new Timer(50, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (fCurrentCellEditor != null) {
                        fCurrentCellEditor.getComponent().requestFocus();
                        fOverrideStopEditingOnFocusLost = false;
                        fVetoStopEditing = false;
                        if (!secondControlPress) {
                            fCurrentCellEditor.activate();
                        }
                    }
                }});
            timer.setRepeats(false);
            timer.start();
        } else {
            fVetoStopEditing = false;
        }
        // Removing before adding keeps exactly one registration of the focus listener however
        // often editing restarts.
        fKeyboardFocusManager.removePropertyChangeListener("focusOwner", fFocusOwnerListener);
        fKeyboardFocusManager.addPropertyChangeListener("focusOwner", fFocusOwnerListener);

        
    }
    
    public void commitEditedValue() {
        if (fCurrentCellEditor != null) {
            fCurrentCellEditor.commitData();
            fTable.revalidate();
            fTable.repaint();
        }
    }
    
    public void stopEditing(boolean cancel) {
        stopEditing(cancel, true);
    }
    
    /**
     * Does nothing when no editor is open or when the new editor is still being set up. Otherwise
     * it commits unless cancel is set, removes and disposes the editor, stops focus tracking and,
     * if asked, gives focus back to the panel.
     */
    public void stopEditing(boolean cancel, boolean committingToFocusedControl) {
        // Check both if editing is still being set up (fVetoStopEditing)
        // and whether or not a cell is being edited at all
        if (fCurrentCellEditor != null && !fVetoStopEditing) {
            
            if(!cancel) {
                commitEditedValue();
            }
            fTable.removeAll();
            fTable.revalidate();
            fTable.repaint();
            
            if (fCurrentCellEditor != null) {
                fCurrentCellEditor.dispose();
            }
            fCurrentCellEditor = null;
            
            fKeyboardFocusManager.removePropertyChangeListener("focusOwner", fFocusOwnerListener);
            if (committingToFocusedControl) {
            	fTable.requestFocus();
            }
        }
    }

	public void setOverrideStopEditingOnFocusLost(boolean overrideStopEditingOnFocusLost) {
		fOverrideStopEditingOnFocusLost = overrideStopEditingOnFocusLost;
	}

    public Font getFont() {
        return getTableFont();
    }
    
    public void requestFocus() {
    	fTable.requestFocus();
    }
    
    /**
     * Returns the default font
     * @return the default font to be used with in the portable table
     */
    
    public static Font getTableFont() {
        return FontPrefs.getTextFont().deriveFont(PlatformInfo.isMacintosh() ? 11.0f : 12.0f);
    }
    
    public PropertyTableColumnModel<T> getActiveColumnModel() {
        return fTemporaryColumnModel == null ? fColumnModel : fTemporaryColumnModel;
    }
    
    /**
     * Uses the permanent focus owner, or the current one when there is none. With no owner at all
     * it returns false; it also returns false when focus is in a format tip window, in a cell
     * editor dialog of this table, inside the panel, or inside the editor.
     */
    private boolean isFocusOutOfTable() {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focusOwner == null) {
            focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }

        return (focusOwner != null) 
         && !FormatTip.isInstance(SwingUtilities.windowForComponent(focusOwner))
         && !isCellEditorDialog(SwingUtilities.windowForComponent(focusOwner))
         && !ComponentUtils.isChild(focusOwner, fTable)
         && ((fCurrentCellEditor == null) || !ComponentUtils.isChild(focusOwner, fCurrentCellEditor.getComponent()));
    }
    
    private boolean isCellEditorDialog(Window window) {
        // dialogs marked as owned by this table do not stop editing
        if (!(window instanceof JDialog)) {
            return false;
        }
        
        Container contentPane = ((JDialog) window).getContentPane();
        if (contentPane instanceof JComponent) {
            return ((JComponent) contentPane).getClientProperty(CELL_EDITOR_DIALOG) == this;
        }
        
        return false;
    }
    
    /**
     * Each 20 ms tick moves the adjustment by a step that starts at 2 px and grows 1.5 times per
     * tick, stopping at the target. Going to -150, the int adjustment reaches -2, -5, -9, -15,
     * -25, -40, -62, -96, -147 and then -150, which is about 200 ms.
     */
    private void animateScrollPaneAdjustment(final int adjustment) {
        final Holder<Timer> timer = new Holder<Timer>();
        final int adjustmentIndex = ++fActiveAdjustmentIndex;
        timer.set(new Timer(20, new ActionListener() {
            private double iIncrement = (adjustment < 0) ? -2.0: 2.0;
            
            public void actionPerformed(ActionEvent event) {
                if (fActiveAdjustmentIndex != adjustmentIndex) {
                    timer.get().stop();
                    return;
                }
                
                fScrollPaneAdjustment += iIncrement;
                iIncrement *= 1.5;
                fScrollPaneAdjustment = (adjustment < 0) ? Math.max(adjustment, fScrollPaneAdjustment): Math.min(adjustment, fScrollPaneAdjustment);
                ((JComponent) fScrollPane.getParent()).revalidate();
                fScrollPane.getParent().repaint();
                
                // Arriving at 0 means a fold-out has finished: the temporary column model's
                // divider positions are copied back, and the original header returns.
                if (fScrollPaneAdjustment == adjustment) {
                    timer.get().stop();
                    if (adjustment == 0) {
                        if (fTemporaryColumnModel != null) {
                            for (int i = 0; i < fModel.getColumnCount() - 2; i++) {
                                fColumnModel.setDividerLocation(i, fTemporaryColumnModel.getDividerLocation(i));
                            }
                            fTemporaryColumnModel.dispose();
                            fTemporaryColumnModel = null;
                        }                            
                        fScrollPane.setColumnHeaderView(fHeader);
                    }
                }
            }}));
        timer.get().setRepeats(true);
        timer.get().start();
    }
    
    /**
     * Any open editor is committed first. A painter with fewer than 2 expander phases toggles on
     * the next event-dispatch turn; otherwise the phase moves one step per 10 ms toward 0 or the
     * collapsed index, and the model's expansion state changes only when it arrives.
     */
    private void startExpandOrCollapse(final int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        
        if (isEditing()) {
            stopEditing(false);
        }
        
        if (fPainter.getCollapsedPhaseIndex() < 2) {
            SwingUtilities.invokeLater(new Runnable() {
            	public void run() {
                    fModel.setExpanded(rowIndex, !fModel.isExpanded(rowIndex));
                    fTable.revalidate();
                    fTable.repaint();
            	}});
        } else {
            // Phase 0 is drawn as expanded, so an expanded row counts up to the collapsed index
            // and a collapsed row counts down to 0; setExpanded then receives whether the phase
            // ended at 0.
            fMovingExpanderPhase = fModel.isExpanded(rowIndex) ? 0 : fPainter.getCollapsedPhaseIndex();
            fMovingExpanderRow = rowIndex;
            final int increment = (fMovingExpanderPhase == 0) ? 1 : -1;
            final Holder<Timer> timer = new Holder<Timer>();
            timer.set(new Timer(10, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    fMovingExpanderPhase += increment;
                    fTable.revalidate();
                    fTable.repaint();
                    if (fMovingExpanderPhase == 0 || fMovingExpanderPhase == fPainter.getCollapsedPhaseIndex()) {
                        fModel.setExpanded(fMovingExpanderRow, fMovingExpanderPhase == 0);
                        fMovingExpanderRow = -1;
                        timer.get().stop();
                    }
                }}));
            timer.get().setRepeats(true);
            timer.get().start();
        }
    }
    
    /**
     * Adding starts at 0, or at 0.5 in a swap, and fades up by 0.1 every 50 ms; on a panel that is
     * not showing it jumps to 1 at once. A removal while still below 1 drops the highlighter at
     * once; otherwise it fades to 0, or to 0.6 in a swap, and is then removed.
     */
    private void animateHighlighterTransition(final PropertyTableHighlighter<T> highlighter, final boolean addHighlighter, boolean subjectToVisibility) {
        if (addHighlighter) {
            fHighlighters.put(highlighter, subjectToVisibility ? 0.5 : 0.0);
        }
        
        if (!addHighlighter && fHighlighters.get(highlighter) != null && fHighlighters.get(highlighter) < 1.0) {
            fHighlighters.remove(highlighter);
            return;
        }
        
        if (addHighlighter && !fTable.isShowing()) {
            fHighlighters.put(highlighter, 1.0);
            fTable.revalidate();
            fTable.repaint();
            return;
        }
        
        final Holder<Timer> timer = new Holder<Timer>();
        final double incr = addHighlighter ? 0.1 : -0.1;
        timer.set(new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A null entry means the highlighter was removed in the meantime, so this timer
                // stops.
                Double value = fHighlighters.get(highlighter);
                if (value == null) {
                    timer.get().stop();
                    return;
                }
                
                value = Math.max(0.0, Math.min(1.0, value + incr));
                fHighlighters.put(highlighter, value);
                if ((value <= 0.6 && !addHighlighter && subjectToVisibility) || 
                    (value == 0 && !addHighlighter) ||
                    (addHighlighter && value >= 1)) {
                    timer.get().stop();
                    if (!addHighlighter) {
                        fHighlighters.remove(highlighter);
                    }
                    return;
                }
                fTable.revalidate();
                fTable.repaint();
            }}));
        timer.get().start();
    }
    
    /**
     * The expander rectangle comes from the painter for the row's nest level, and rows that are
     * not expandable never match.
     */
    private boolean isOnExpander(Point point, int rowIndex) {
        MutablePaintContext<T> context = new MutablePaintContext<T>();
        context.rowIndex = rowIndex;
        context.nestLevel =  fModel.getNestLevel(rowIndex);
        context.rowRect = getRowRect(rowIndex);
        return fModel.isExpandable(rowIndex) && fPainter.getExpanderRect(context.getRowContext()).contains(point);
    }
    
    /**
     * Starts editing the cell if it is editable, enabled and holds a value from
     * a finite set, so that its dropdown is shown.
     */
    @SuppressWarnings("unchecked")
    private void showMacValueDropdownIfApplicable(int rowIndex, int columnIndex) {
        if (fModel.isColumnEditable(columnIndex) && isEnabled(rowIndex, columnIndex) && fModel.isFinite(rowIndex, columnIndex)) {
            // No screen point is passed, so the editor is not aligned to a click position.
            startEditing(rowIndex, columnIndex, false);
        }
    }
    
    private boolean isControlDown(InputEvent event) {
        // Meta on the Mac, Control elsewhere
        return (PlatformInfo.isMacintosh() && event.isMetaDown()) || (!PlatformInfo.isMacintosh() && event.isControlDown());
    }
    
    /**
     * The Enter key on the Mac edits only cells without a finite set of values; those with one
     * open through the space bar or a click instead.
     */
    private void startMacEditingIfNoDropdown(int rowIndex, int columnIndex) {
        if (fModel.isColumnEditable(columnIndex) && isEnabled(rowIndex, columnIndex) && !fModel.isFinite(rowIndex, columnIndex) && fModel.getValue(rowIndex, columnIndex) != null) {
            startEditing(rowIndex, columnIndex, false);
        }
    }
    
    /**
     * Always works on column 1 of the single selected row. The editor component is never added to
     * the screen; its text is selected in full so a copy takes the whole value and a paste
     * replaces it. A paste is committed, and the editor is then disposed.
     */
    private void delegateCopyOrPasteToEditor(KeyEvent event) {
        // Takes a copy or paste event and dispatches it to a new editor widget,
        // which is created offscreen, of the appropriate type for that cell.
        if (fModel.isColumnEditable(1) && fSelectionModel.getSelectedRowCount() == 1) {
            int rowIndex = fSelectionModel.getSelectedRow();
            Object value = fModel.getValue(rowIndex, 1);
            if (value == null) return;
            
            PropertyTableCellEditor<T> cellEditor = fCellEditorFactory.createWidget(this, rowIndex, 1, (T) value);
            if (cellEditor == null) return;
            cellEditor.loadData((T) value, fModel.getColumnText(rowIndex, 1));
            
            // Ensure the copy or paste event is either delegated to the JTextComponent or its owner
            Component component = TreeUtils.findComponent(cellEditor.getComponent(), JTextComponent.class);
            if (component == null) {
                FormattedTextField.TextComponent textComponent = (FormattedTextField.TextComponent) TreeUtils.findComponent(cellEditor.getComponent(), FormattedTextField.TextComponent.class);
                if (textComponent != null) {
                    textComponent.getOwner().selectAll();
                    component = textComponent;
                }
            } else {
                ((JTextComponent) component).selectAll();
            }
            
            if (component != null) {
                // Delegate the event
                component.dispatchEvent(event);
            }
            
            if (event.getKeyCode() == KeyEvent.VK_V) {
                cellEditor.commitData();
            }
            
            cellEditor.dispose();
        }
    }
    
    /**
     * A divider is hit within 1 px on either side: a divider at 150 matches x from 149 to 151. The
     * first match is returned, and -1 means none.
     */
    private int getDividerIndex(int xOffset) {
        PropertyTableColumnModel<T> activeColumnModel = getActiveColumnModel();
        
        for (int i = 0; i < activeColumnModel.getColumnCount() - 1; i++) {
            if (xOffset >= activeColumnModel.getDividerLocation(i)  - 1 
             && xOffset <= activeColumnModel.getDividerLocation(i)  + 1) 
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * A drag keeps the first divider at least 32 px in, keeps the last at least 16 px from the
     * right edge, and keeps every divider 10 px from its neighbours. For example, with dividers at
     * 100 and 200 in a 500 px panel of 3 columns, divider 1 can move between 110 and 484.
     */
    private void addColumnDragSupport(final JComponent component) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                fCurrentDividerIndex = getDividerIndex(event.getX());
                fLeftDragLimit = 32;
                fRightDragLimit = component.getWidth() - 16;
                if (fCurrentDividerIndex > 0) {
                    fLeftDragLimit = getActiveColumnModel().getDividerLocation(fCurrentDividerIndex - 1) + 10;
                }
                if (fCurrentDividerIndex >= 0 && fCurrentDividerIndex < getActiveColumnModel().getColumnCount() - 2) {
                    fRightDragLimit = getActiveColumnModel().getDividerLocation(fCurrentDividerIndex + 1) - 10;
                }
            }});
        
        component.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent event) {
                if (fCurrentDividerIndex != -1 && event.getX() >= fLeftDragLimit && event.getX() <= fRightDragLimit) {
                    getActiveColumnModel().setDividerLocation(fCurrentDividerIndex, event.getX());
                    fTable.revalidate();
                    fTable.repaint();
                    component.revalidate();
                    component.repaint();
                }
            }

            // Shows the resize cursor over a divider, a link's own cursor over a link, and the
            // default cursor elsewhere.
            public void mouseMoved(MouseEvent event) {
                if (getDividerIndex(event.getX()) > -1) {
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                } else {

                    int rowIndex = getRowAtPoint(event.getPoint());
                    int columnIndex = getColumnAtPoint(event.getPoint());
                    
                    if (rowIndex > -1 && columnIndex > -1 && fModel.getColumnLink(rowIndex, columnIndex) != null) {
                        JComponent linkComponent = fModel.getColumnLink(rowIndex, columnIndex);
                        if (linkComponent.getBounds().contains(event.getX(), event.getY())) {
                            component.setCursor(linkComponent.getCursor());
                            return;
                        }
                    }
                    component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }});
    }

    /**
     * Forwards mouse moves with the row and column under the pointer, but only while the manager
     * holds components.
     */
    private void addVirtualComponentSupport(final JComponent component) {
        component.addMouseMotionListener(new MouseMotionAdapter(){
            @Override
            public void mouseMoved(MouseEvent event) {
                if (fVirtualComponentManager.hasAnyComponents()) {
                    int rowIndex = getRowAtPoint(event.getPoint());
                    int columnIndex = getColumnAtPoint(event.getPoint());
                    fVirtualComponentManager.mouseMove(rowIndex, columnIndex, event.getPoint());
                }
            }});
    }

    /**
     * Runs once: each divider lands at the previous divider plus its weight times the panel width.
     * For example, a width of 600 with weights 0.4 and 0.3 gives 240 and 420. A fold-in stored
     * before layout is then applied.
     */
    private void initializeDividerLocationsIfNecessary() {
        if (!fDividerLocationsInitialized) {
            for (int i = 0; i < fModel.getColumnCount() - 1; i++) {
                getActiveColumnModel().setDividerLocation(i, (int) (fTable.getWidth() * fColumnWeights[i] + (i == 0 ? 0 : getActiveColumnModel().getDividerLocation(i - 1))));
            }
            fDividerLocationsInitialized = true;

            if (fFoldInLastColumnWhenInitialized) {
                foldInLastColumn(true);
            }

            fTable.revalidate();
            fTable.repaint();
            fHeader.revalidate();
            fHeader.repaint();
        }
    }

    /**
     * Takes a header cell from a plain JTableHeader's renderer with empty text and makes it
     * non-opaque to fill the corner.
     */
    private static class CornerComponent extends MJPanel {
        CornerComponent() {
            super();
            setLayout(new BorderLayout(0,0));
            
            Component component = new JTableHeader().getDefaultRenderer().getTableCellRendererComponent(null, "", false, false, -1, 0);
            ((JComponent) component).setOpaque(false);
            add(component, BorderLayout.CENTER);
        }
    }
    
    /**
     * Null layout: the editor component is the only child, and updateCellEditorBounds places it by
     * hand.
     */
    private class TableComponent extends MJPanel implements Scrollable {
        TableComponent() {
            super();
           
            setLayout(null);
            setName("PropertyTable");
            putClientProperty(TABLE_CLIENT_PROPERTY, PropertyTable.this);
        }
        
        /**
         * Redeclared as public so the outer class can fire the preferredSize change from its model
         * listener.
         */
        @Override
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
        
        /**
         * The width is 0 because the panel tracks the viewport width; the height is row count
         * times pitch, with at least one row.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(0, (fLastLineHeight + fPainter.getGridLineHeight()) * Math.max(1, fLastLineCount));
        }
        
        /**
         * Counts the rows fully visible past rowIndex in the given direction. When none are
         * visible, it counts the rows whose content heights fit in the viewport height instead;
         * for example, a 100 px viewport with 20 px rows gives 5.
         */
        private int getPageCount(int rowIndex, int increment) {
            int count = 0;
            Rectangle visibleRect = getVisibleRect();
            for (int i = rowIndex + increment; i >= 0 && i < fModel.getRowCount() && visibleRect.contains(getRowRect(i)); i += increment) {
                count++;
            }
            if (count == 0) {
                int height = 0;
                for (int i = rowIndex + increment; i >= 0 && i < fModel.getRowCount(); i += increment) {
                    Rectangle rect = getRowRect(i);
                    if (height + rect.height > visibleRect.height) {
                        return count;
                    }
                    height += rect.height;
                    count++;
                }
            }
            return count;
        }
        
        /**
         * Navigation keys are handled and returned; all other keys, handled or not, also go on to
         * the default processing. Home moves by -focused, and End moves by rows - 1 - focused;
         * with row 4 of 10 focused, End moves by 5.
         */
        @Override
        protected void processKeyEvent(KeyEvent event) {
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                if (event.getKeyCode() == KeyEvent.VK_A && isControlDown(event)) {
                    fSelectionModel.selectAll(fModel.getRowCount());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                    int pageCount = getPageCount(fSelectionModel.getFocusedRow(), -1);
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), -pageCount, isControlDown(event), event.isShiftDown());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                    int pageCount = getPageCount(fSelectionModel.getFocusedRow(), 1);
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), pageCount, isControlDown(event), event.isShiftDown());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_UP) {
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), -1, isControlDown(event), event.isShiftDown());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), 1, isControlDown(event), event.isShiftDown());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_HOME) {
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), -fSelectionModel.getFocusedRow(), isControlDown(event), event.isShiftDown());
                    return;
                } else if (event.getKeyCode() == KeyEvent.VK_END) {
                    fSelectionModel.navigationKeyPressed(fModel.getRowCount(), fModel.getRowCount() -1  - fSelectionModel.getFocusedRow(), isControlDown(event), event.isShiftDown());
                    return;
                                                    
                } else if(PlatformInfo.isMacintosh() && event.getKeyCode() == KeyEvent.VK_SPACE && fSelectionModel.getSelectedRowCount() == 1) {
                    
                    // pressing the spacebar lowers the dropdown menu box
                    showMacValueDropdownIfApplicable(fSelectionModel.getSelectedRow(), 1);
                    
                } else if (PlatformInfo.isMacintosh() && event.getKeyCode() == KeyEvent.VK_ENTER && fSelectionModel.getSelectedRowCount() == 1) {
                    
                    // on macs, pressing return starts editing a cell that has no dropdown
                    startMacEditingIfNoDropdown(fSelectionModel.getSelectedRow(), 1);
                    
                } else if (!PlatformInfo.isMacintosh() && fSelectionModel.getSelectedRowCount() == 1 && (event.getKeyCode() == KeyEvent.VK_SPACE || event.getKeyCode() == KeyEvent.VK_F2)) {
                    // Not on the Mac, space and F2 edit the first editable column after column 0
                    // of the single selected row.
                    for (int i = 1; i < getActiveColumnModel().getColumnCount(); i++) {
                        if (fModel.isColumnEditable(i)) {
                            startEditing(fSelectionModel.getSelectedRow(), i, false);
                            break;
                        }
                    }
                } else if ((event.getKeyCode() == KeyEvent.VK_C || event.getKeyCode() == KeyEvent.VK_V)
                        && (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
                { //ctrl + c and ctrl +v
                    delegateCopyOrPasteToEditor(event);
                
                } else if (event.getKeyCode() == KeyEvent.VK_LEFT && fSelectionModel.getSelectedRowCount() == 1 && fModel.isExpandable(fSelectionModel.getSelectedRow())) {
                    fModel.setExpanded(fSelectionModel.getSelectedRow(), false);
                    fTable.revalidate();
                    fTable.repaint();
                } else if (event.getKeyCode() == KeyEvent.VK_RIGHT && fSelectionModel.getSelectedRowCount() == 1 && fModel.isExpandable(fSelectionModel.getSelectedRow())) {
                    fModel.setExpanded(fSelectionModel.getSelectedRow(), true);
                    fTable.revalidate();
                    fTable.repaint();
                } else if (event.getKeyCode() == KeyEvent.VK_DELETE && fDeleteHandler != null) {
                    // Rows above a later selected row shift up after each deletion that shrinks
                    // the model. For example, with rows 2 and 5 selected, deleting row 2 makes the
                    // handler receive 4 for the second row.
                    int hiddenCount = 0;
                    for (int rowIndex : fSelectionModel.getSelectedRows()) {
                        int previousRowCount = fModel.getRowCount();
                        fDeleteHandler.run(rowIndex - hiddenCount);
                        if (fModel.getRowCount() != previousRowCount) {
                            hiddenCount++;
                        }
                    }
                }
            }
            super.processKeyEvent(event);
        }

        /**
         * Metrics are recomputed on every valid reshape, but dividers are placed only on the first
         * one.
         */
        @Override
        public void reshape(int x, int y, int w, int h) {
            if (w >= MIN_WIDTH) {
                super.reshape(x, y, w, h);
                initializeMetrics(); // This is expensive - may be worth noting on size change.
                initializeDividerLocationsIfNecessary();
            } else {
                super.reshape(x, y, 0, 0);
            }
        }
        
        /**
         * Rows more than 10 px above the clip are skipped and painting stops at the first row more
         * than 10 px below it. Each painted row gets its background, then its expander, then each
         * cell's text, decoration and right-hand grid line, then the bottom grid line. Deferred
         * code from the painter runs after all rows, so it draws on top.
         */
        @Override
        public void paintComponent(Graphics graphics) {
            
            Rectangle clip = graphics.getClipBounds();
            if (clip == null) {
                clip = getBounds();
            }
            
            Graphics2D g = (Graphics2D) graphics;
            graphics.setFont(getTableFont());
            
            if (fLastLineCount == 0) {
                g.setColor(fScrollPane.getViewport().getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            
            // A row count that differs from the cache means the model changed without its
            // listener's update; the cache is refreshed and a new layout and paint are requested.
            if (fLastLineCount != fModel.getRowCount()) {
                fLastLineCount = fModel.getRowCount();
                revalidate();
                repaint();
            }
            
            double yOffset = 0;
            int markedRowIndex = 0;
            List<Runnable> deferredCode = new LinkedList<Runnable>();
            for (int i = 0; i < fModel.getRowCount(); i++) {
                final MutablePaintContext<T> context = new MutablePaintContext<T>();
                context.graphics = g;
                context.component = fTable;
                context.rowIndex = i;
                context.matchesSearch = fModel.matchesSearch(i);
                context.searchText = fModel.getSearchText();
                context.columnCount = getActiveColumnModel().getColumnCount();
                context.rowRect = getRowRect(i);
                
                // Skipped rows still advance yOffset by one pitch, so it stays equal to the top of
                // the next row.
                if (context.rowRect.getY() + context.rowRect.getHeight() < clip.y - 10) {
                    yOffset += (fLastLineHeight + fPainter.getGridLineHeight());
                    continue;
                }
                if (context.rowRect.getY() > clip.getY() + clip.getHeight() + 10) {
                    break;
                }
                
                // markedRowIndex counts only the painted rows that are not primary group headers,
                // numbering them from 0 in painting order.
                context.isSelected = fSelectionModel.isSelected(i) && !fModel.isPrimaryGroupHeader(i);
                context.isExpandable = fModel.isExpandable(i);
                context.isSelectingExpandableRowsAllowed = fAllowSelectingExpandableRows;
                context.nestLevel = fModel.getNestLevel(i);
                context.highlighters = fHighlighters;
                context.cellRects = new Converter<Integer, Rectangle2D>() {
                    public Rectangle2D convert(Integer columnIndex) {
                        return getCellRect(context.rowIndex, columnIndex);
                    }};
                
                Color bgColor = null;
                if (fModel.isPrimaryGroupHeader(i)) {
                    bgColor = fPainter.paintGroupBackground(context.getRowContext());
                } else if (context.isSelected) {
                    // A selection is drawn as focused while the panel has focus or while an editor
                    // is open.
                    context.isFocused = hasFocus() || fCurrentCellEditor != null;
                    context.value = fModel.getValue(i, 0);
                    context.markedRowIndex = markedRowIndex++;
                    bgColor = fPainter.paintSelectedBackground(context.getRowContext());
                } else {
                    context.value = fModel.getValue(i, 0);
                    context.markedRowIndex = markedRowIndex++;
                    bgColor = fPainter.paintNormalBackground(context.getRowContext());
                }
                
                if (context.isExpandable) {
                    context.isExpanded = fModel.isExpanded(i);
                    context.isPressed = i == fPressedExpanderRow;
                    // A row that is not animating uses its resting phase; only fMovingExpanderRow
                    // uses the animation frame.
                    int phase = fModel.isExpanded(i) ? 0 : fPainter.getCollapsedPhaseIndex();
                    if (i == fMovingExpanderRow) {
                        phase = fMovingExpanderPhase;
                    }
                    context.expansionPhase = phase;
                    fPainter.paintExpander(context.getRowContext());
                }
                
                for (int j = 0; j < getActiveColumnModel().getColumnCount(); j++) {
                    context.value = fModel.getValue(i, j);
                    context.link = fModel.getColumnLink(i, j);
                    context.columnIndex = j;
                    context.highlighters = fHighlighters;
                    context.lineHeight = fLastLineHeight;
                    context.isLeaf = fModel.isLeaf(i);
                    context.isDisabled = !PropertyTable.this.isEnabled(i, j) && !fModel.isPrimaryGroupHeader(i);
                    // A cell is marked non-default when it has a value and the default predicate
                    // rejects it; with no predicate, no cell is marked.
                    context.isNonDefault = context.value != null && fDefaultPredicate != null && !fDefaultPredicate.accept(i, j);
                    context.cellRect = getCellRect(i, j);
                    context.isFiniteValue = fModel.isColumnEditable(j) && fModel.isFinite(i, j);
                    context.text = fModel.getColumnText(i, j);
                    context.dataChangePhase = getDataChangePhase(i, j);
                    context.column = fModel.getColumn(j);
                    
                    Color fgColor = Color.BLACK;
                    PropertyTableDecorator<T> decorator = fModel.getColumnDecorator(j);
                    // A decorator can suppress the text; the colour passed on to the decoration is
                    // then black.
                    if (decorator == null || decorator.shouldPaintText(context.value)) {
                        fgColor = fPainter.paintText(context.getCellContext());
                    }
                    
                    // Zero bounds on a disabled link make the mouse handlers' bounds checks miss
                    // it, so it neither takes clicks nor changes the cursor.
                    if (context.isDisabled && context.link != null) {
                        context.link.setBounds(0, 0,0,0);
                    }
                    
                    if (decorator != null) {
                        decorator.paintDecoration(context.getCellContext(), g, fVirtualComponentManager, bgColor, fgColor);
                    }
                    
                    // The vertical grid line sits at the cell's right edge, one more pixel to the
                    // left for every column after column 0.
                    Rectangle2D.Double endPoint = new Rectangle2D.Double(context.cellRect.getX() + 
                            context.cellRect.getWidth() - fPainter.getGridLineWidth() - (j == 0 ? 0 : 1), 
                            yOffset, fPainter.getGridLineWidth(), context.cellRect.getHeight());
                    fPainter.paintGridLine(g, endPoint);
                }
                yOffset += fLastLineHeight;
                
                Rectangle2D.Double bottomPoint = new Rectangle2D.Double(0, yOffset, context.rowRect.getWidth(), fPainter.getGridLineHeight());
                fPainter.paintGridLine(g, bottomPoint);
                
                yOffset += fPainter.getGridLineHeight();
                if (context.deferredCode != null) {
                    deferredCode.add(context.deferredCode);
                }
            }
            
            for (Runnable runnable : deferredCode) {
                runnable.run();
            }
        }
        
        /**
         * Asks for between 1 and 8 rows, or every row when setPreferToShowAllRows is on; 20 rows
         * with a 21 px pitch give 168 px.
         */
        public Dimension getPreferredScrollableViewportSize() {
            if (fLastLineHeight != null) {
                int lineCount = Math.max(1, Math.min(8, fLastLineCount));
                if (fPreferToShowAllRows) {
                    lineCount = fLastLineCount;
                }
                return new Dimension(fPreferredWidth, (fLastLineHeight + fPainter.getGridLineHeight()) * lineCount);
            }
            return new Dimension(0, 0);
        }

        /**
         * Each arrow-style scroll step moves exactly one row pitch.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return fLastLineHeight + fPainter.getGridLineHeight();
        }

        /**
         * A vertical page scroll moves the viewport height less half a row, with the half rounded
         * down by integer division: 200 px with 20 px rows moves 190.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                return (int) (visibleRect.getHeight() - fLastLineHeight / 2);
            } else {
                return (int) (visibleRect.getWidth() - 5);
            }
        }

        /**
         * Tracking the viewport width means the panel never scrolls sideways; its height does not
         * track, so rows scroll vertically.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}

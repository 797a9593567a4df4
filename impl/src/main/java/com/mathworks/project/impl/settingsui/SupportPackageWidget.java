/*
 * Shows a bordered panel holding a table of support packages, one row per package, with an enable
 * checkbox, display name, product and a notes icon for packages that have third-party
 * dependencies. Packages live in a map keyed by name, and the table model keeps a separate list of
 * those keys as its row order. Every cell is read back from the map, so the map and the key list
 * must always change together. Packages arrive either as strings parsed by setData or as a map
 * reconciled by updatePackageList, and checkbox edits go through enableSupportPackage. Each of
 * these paths rewrites the third-party section of an optional install-notes widget and notifies
 * listeners, and clicking a notes cell opens a small popup near the pointer.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJTable;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.desktop.DocumentHeaderPanel;
import com.mathworks.project.impl.desktop.RoundedCornerPanel;
import com.mathworks.project.impl.desktop.TwistOpenPanel;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.IconUtils;
import com.mathworks.util.ResolutionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class SupportPackageWidget extends AbstractParamWidget<List<String>> {

    /**
     * The single store that table cells, getData and setInstallNotes read from. It is a HashMap,
     * so its iteration order is unspecified, and that order decides the row order after
     * updatePackageList, the order of getData and the order of the generated notes.
     */
    private Map<String, SupportPackageData> fSupportPackageMap;
    private MJPanel fPanel;
    private MJTable fTable;
    private SupportPackageTableModel fModel;
    /**
     * When this is null, as with the two-argument constructor, setInstallNotes does nothing.
     */
    private ParamWidget fInstallNotes;
    /**
     * Marks the start of the generated section in the install notes. setInstallNotes cuts the
     * notes at the first occurrence of this text, so everything after it is treated as generated.
     */
    private String fInstallNotesHeader = BuiltInResources.getString("thirdparty.info.header");
    /**
     * Returned as the value of column 3 for packages with dependencies. The renderer uses it as
     * the tooltip, and a non-null value is also the signal to draw the icon and to react to
     * clicks.
     */
    private String fInstallNotesTooltip = null;
    /**
     * When non-null, a notes click expands this panel and selects a different summary resource.
     */
    private TwistOpenPanel fAdditionalInstallOptsPanel = null;

    /**
     * Loaded at its 16-pixel size; the constructor replaces it with a scaled copy when display
     * scaling is enabled.
     */
    ImageIcon fNotesIcon = new ImageIcon(this.getClass().getResource("/com/mathworks/project/impl/resources/notes_16.png"));


    /**
     * The table is built before the configuration is read because setData needs fModel and fPanel.
     * If the parameter has no stored packages, the panel starts hidden.
     */
    public SupportPackageWidget(Param param, Project project, ParamWidget installNotes, TwistOpenPanel optsPanel) {
        
        if (ResolutionUtils.scalingEnabled()) {
            final int iconSize = ResolutionUtils.scaleSize(16);
            fNotesIcon = IconUtils.createScaledIcon(fNotesIcon, iconSize, iconSize);
        }
        fInstallNotesTooltip = BuiltInResources.getString("thirdparty.notes.tooltip");
        fSupportPackageMap = new HashMap<String, SupportPackageData>();
        fInstallNotes = installNotes;
        fAdditionalInstallOptsPanel = optsPanel;
        initializeAndLayoutTable();

        // Installed on fPanel, which getComponent returns, so this call must come after
        // initializeAndLayoutTable.
        DetailedToolTip.install(getComponent(), project.getConfiguration(), param);
        List<String> supportPackages =  project.getConfiguration().getParamAsStringList(param.getKey());
        if (supportPackages !=null && !supportPackages.isEmpty()) {
            setData(project.getConfiguration().getParamAsStringList(param.getKey()));
        } else {
            fPanel.setVisible(false);
        }
    }
    
    /**
     * The tooltip field is overwritten after delegation. This still affects rows added by the
     * other constructor, because getValueAt reads the field each time a cell is rendered.
     */
    public SupportPackageWidget(Param param, Project project) {
        this(param, project, null, null);
        fInstallNotesTooltip = BuiltInResources.getString("mps.thirdparty.notes.tooltip");
    }

    /**
     * Adds each parseable string whose package name is not present yet. A string that throws
     * DataFormatException is skipped without notice, and existing entries are never replaced or
     * removed. For example, two strings that parse to the same name give one row, holding the
     * first of them.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void setData(List<String> data) {
        for (String datum : data) {
              try {
                  SupportPackageData spData = new SupportPackageData(datum);
                  if ( !fSupportPackageMap.containsKey(spData.getName()) ) {
                      addPackageEntry(spData.getName(), spData);
                  }
              } catch (DataFormatException e) {
              }
        }
        // A single refresh after all rows are added, because addPackageEntry fires no table
        // events.
        fModel.fireTableDataChanged();
        setInstallNotes();
        // Hides the whole panel when no string could be parsed.
        fPanel.setVisible(!fSupportPackageMap.isEmpty());
    }

    /**
     * Column 0 is the enable checkbox and columns 1 to 3 are package, product and notes. The table
     * is not placed in a scroll pane, so its header is added to the panel by hand between the
     * title and the rows.
     */
    private void initializeAndLayoutTable(){
        fPanel = new MJPanel(new BorderLayout());
        String[] columnHeaderNames = new String[]{"", BuiltInResources.getString("support.package.column.package"), BuiltInResources.getString("support.package.column.product"), BuiltInResources.getString("support.package.column.notes")};
        fModel = new SupportPackageTableModel(columnHeaderNames);
        fTable = new MJTable(fModel);
        fTable.setRowSelectionAllowed(false);
        fTable.setRowHeight(ResolutionUtils.scaleSize(24));
        fTable.setColumnSelectionAllowed(false);
        fTable.setShowHorizontalLines(false);
        fTable.setShowVerticalLines(false);
        fTable.getColumnModel().setColumnMargin(ResolutionUtils.scaleSize(10));
        fTable.getColumnModel().getColumn(0).setMaxWidth(ResolutionUtils.scaleSize(30));
        fTable.enableDragHandling(false);
        fTable.setBackground(Color.WHITE);
        fTable.getColumnModel().getColumn(3).setMaxWidth(ResolutionUtils.scaleSize(100));
        //Use a custom cell renderer for the notes column to hide the default tooltips
        fTable.getColumnModel().getColumn(3).setCellRenderer(new MJTableImageRenderer());
        // Reacts to clicks anywhere in the notes column. For packages without dependencies the
        // cell value is null, so showThirdPartyNotes does nothing.
        fTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = fTable.rowAtPoint(e.getPoint());
                int column = fTable.columnAtPoint(e.getPoint());
                
                if (row >=0 && column == 3) {
                    showThirdPartyNotes(row);
                }
            }
        });


        JTableHeader tableHeader = fTable.getTableHeader();
        tableHeader.getColumnModel().setColumnMargin(ResolutionUtils.scaleSize(10));
        tableHeader.getColumnModel().getColumn(0).setMaxWidth(ResolutionUtils.scaleSize(30));
        // Column reordering is off because the click handler compares the view column with 3, and
        // getValueAt switches on the same fixed indexes.
        tableHeader.setReorderingAllowed(false);
        tableHeader.setEnabled(false);
        fPanel.add(new DocumentHeaderPanel(BuiltInResources.getString("support.package.suggested")), BorderLayout.NORTH);
        fPanel.add(tableHeader, BorderLayout.CENTER);
        fPanel.add(fTable, BorderLayout.SOUTH);
        fPanel.setBorder(BorderFactory.createLineBorder(new Color(223,224,222)));
    }

    /**
     * Builds a fresh undecorated popup for the clicked row, but only when column 3 holds a value,
     * that is, when the package has third-party dependencies. The popup width starts at 250 scaled
     * pixels and grows in 10-pixel steps. It grows first until the summary fits in two lines, then
     * until the info text fits in one line per third-party entry. The popup's bottom-right corner
     * is placed at the mouse pointer.
     */
    public void showThirdPartyNotes(int row) {
        String rowOfColumnData = (String) fModel.getValueAt(row, 3);
        
        if (rowOfColumnData != null) {
            
            // The row index is used directly as an index into the model's key list, which then
            // looks up the map entry.
            String thirdPartySummary = MessageFormat.format(BuiltInResources.getString("thirdparty.notes.summary.archive"), fSupportPackageMap.get(fModel.fData.get(row)).getDisplayName());

            
            if (fAdditionalInstallOptsPanel != null) {
            	fAdditionalInstallOptsPanel.toggle(true);	//make sure the panel is expanded so the user can see it.
                thirdPartySummary = MessageFormat.format(BuiltInResources.getString("thirdparty.notes.summary"), fSupportPackageMap.get(fModel.fData.get(row)).getDisplayName());
            }
            
            
            final MJFrame thirdPartyInfoFrame = new RoundedCornerFrame();
            thirdPartyInfoFrame.setName("thirdparty.info.frame");
            thirdPartyInfoFrame.setUndecorated(true);
            thirdPartyInfoFrame.setBackground(ResourceUtils.APP_INNER_BACKGROUND);
            
            // The popup is disposed on focus loss or on Escape. Each click builds a new frame.
            thirdPartyInfoFrame.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent evt){
                    thirdPartyInfoFrame.dispose();
                }
            });
            // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the popup
            // whichever child has focus.
            final KeyStroke escStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
            thirdPartyInfoFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escStroke, "ESCAPE");
            thirdPartyInfoFrame.getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    thirdPartyInfoFrame.dispose();
                }
            });
            int width = ResolutionUtils.scaleSize(250);
            int height = ResolutionUtils.scaleSize(80);
            Font font = fPanel.getFont();
            JTextArea summaryArea = new JTextArea(thirdPartySummary);
            summaryArea.setSize(width, height);
            summaryArea.setEditable(false);
            summaryArea.setFont(font);
            summaryArea.setLineWrap(true);
            summaryArea.setWrapStyleWord(true);
            summaryArea.setOpaque(false);
            FontMetrics metrics = summaryArea.getFontMetrics(font);
            // Worked example: if the line height is 15 and the font size is 12, height becomes 15
            // + 3 = 18. The following loop then runs while the preferred height is above 18 + 15 =
            // 33, which means the summary may wrap to at most two lines (30).
            height = metrics.getHeight() + (metrics.getHeight() - font.getSize());
            Dimension preferredSize = summaryArea.getPreferredSize();
            // Only the width changes: setSize always passes 80 scaled pixels as height, and a
            // wrapping JTextArea's preferred height depends on its current width.
            while (preferredSize.height > height + metrics.getHeight()) {
                width+=ResolutionUtils.scaleSize(10);
                summaryArea.setSize(width, ResolutionUtils.scaleSize(80));
                preferredSize = summaryArea.getPreferredSize();
            }
            JTextArea thirdPartyInfoArea = new JTextArea(fSupportPackageMap.get(fModel.fData.get(row)).getThirdPartyInfoSummary());
            thirdPartyInfoArea.setSize(width, ResolutionUtils.scaleSize(80));
            thirdPartyInfoArea.setFont(font);
            thirdPartyInfoArea.setLineWrap(true);
            thirdPartyInfoArea.setWrapStyleWord(true);
            thirdPartyInfoArea.setOpaque(false);
            // Allows one extra line for each third-party entry beyond the first. With three
            // entries and the numbers above, height is 18 + 2 * 15 = 48, so the info text must
            // wrap to three lines (45).
            height = height + (fSupportPackageMap.get(fModel.fData.get(row)).getThirdPartyCount() - 1) * metrics.getHeight();
            Dimension preferredSizeOfInfoArea = thirdPartyInfoArea.getPreferredSize();
            // The width only grows here, so the summary, already fitted at a smaller width, still
            // fits.
            while (preferredSizeOfInfoArea.height > height) {
                width+=ResolutionUtils.scaleSize(10);
                thirdPartyInfoArea.setSize(width, ResolutionUtils.scaleSize(80));
                preferredSizeOfInfoArea = thirdPartyInfoArea.getPreferredSize();
            }
            // Both areas are given the final shared width so they wrap identically. The summary is
            // resized twice so its height matches its wrapping at that final width.
            thirdPartyInfoArea.setSize(width, preferredSizeOfInfoArea.height);
            summaryArea.setSize(width, preferredSize.height);
            summaryArea.setSize(width, summaryArea.getPreferredSize().height);

            RoundedCornerPanel thirdPartyInfoPanel = new RoundedCornerPanel();
            // The layout has 10-pixel side margins around one growing column. Its rows are an
            // 8-pixel top gap, the summary, a 2-pixel gap, the info text and an 8-pixel bottom
            // gap, which is why the areas go into cells (2,2) and (2,4).
            FormLayout layout = new FormLayout(ResolutionUtils.scaleSize(10) + "px, left:pref:grow, " + ResolutionUtils.scaleSize(10) + "px", ResolutionUtils.scaleSize(8) + "px, pref, " + ResolutionUtils.scaleSize(2) + "px, " + "pref, " + ResolutionUtils.scaleSize(8) + "px");
            CellConstraints cc = new CellConstraints();
            thirdPartyInfoPanel.setLayout(layout);
            thirdPartyInfoPanel.add(summaryArea, cc.xy(2, 2));
            thirdPartyInfoPanel.add(thirdPartyInfoArea, cc.xy(2, 4));
            Dimension panelSize = thirdPartyInfoPanel.getPreferredSize();
            thirdPartyInfoFrame.setSize(panelSize);
            Point point = MouseInfo.getPointerInfo().getLocation();
            thirdPartyInfoFrame.setLocation((int) point.getX() - panelSize.width, (int) point.getY() - panelSize.height);
            thirdPartyInfoFrame.add(thirdPartyInfoPanel);
            thirdPartyInfoFrame.setVisible(true);
        }
    }

    /**
     * Reconciles with the supplied map. Keys missing here are added; entries for keys already
     * present are not replaced, so their enabled state survives. Keys absent from the supplied map
     * are removed. The map and model change on the calling thread, while the table refresh,
     * listener notification and panel visibility are deferred to the event dispatch thread.
     */
    public void updatePackageList(final Map<String, SupportPackageData> supportPackageMap) {

        //Set up the map
        for (String spKey : supportPackageMap.keySet()) {
            if ( !fSupportPackageMap.containsKey(spKey) ) {
                //Missing addition
                addPackageEntry(spKey, supportPackageMap.get(spKey));
            }
        }

        // This is a live view of the map's keys. Removals are first collected in a separate list,
        // because removing entries while iterating this view would throw
        // ConcurrentModificationException; after the removals the view holds only the kept keys.
        Set<String> modelKeySet = fSupportPackageMap.keySet();

        List<String> missingEntries = new ArrayList<String>();
        for (String spKey : modelKeySet) {
            if ( !supportPackageMap.containsKey(spKey)) {
                missingEntries.add(spKey);
            }
        }

        //Remove the ones that are not needed
        for (String spKey : missingEntries) {
                //missing deletion
            fSupportPackageMap.remove(spKey);
        }

        // The row list is rebuilt from scratch. This discards the rows appended by addPackageEntry
        // above, so no key appears twice, and the row order becomes the map's iteration order.
        fModel.clearAll();
        for ( String key:modelKeySet ) {
            fModel.addRow(key);
        }
        setInstallNotes();
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fModel.fireTableDataChanged();
                fireListeners();
                if (fSupportPackageMap.isEmpty()) {
                    fPanel.setVisible(false);
                } else {
                    fPanel.setVisible(true);
                }
            }
        });
    }


    /**
     * Keeps the map and the row list in step; getValueAt looks up each row's key in the map, so a
     * key present in only one of them would break rendering. No table event is fired here.
     */
    private void addPackageEntry( String name, SupportPackageData data ) {
        fSupportPackageMap.put(name, data);
        fModel.addRow(name);
    }

    /**
     * Unknown keys are ignored. setValueAt calls this when a checkbox is toggled.
     */
    public void enableSupportPackage(String spKey, boolean enable) {
        if ( fSupportPackageMap.containsKey(spKey) ) {
            fSupportPackageMap.get(spKey).setEnabled(enable);
            setInstallNotes();
            fireListeners();
        }
    }

    /**
     * Updates the install notes to reflect what third-party requirements are needed by the enabled support packages.
     */
    private void setInstallNotes() {
        if (fInstallNotes != null) {
            boolean needsUpdate = false;
            String thirdPartyInfo = "";
            String currentNotes = (String) fInstallNotes.getData();

            //Gather third party info for enabled support packages.
            Set<String> supportPackageKeys =  fSupportPackageMap.keySet();

            for (String key : supportPackageKeys) {
                if (fSupportPackageMap.get(key).getEnabled() && fSupportPackageMap.get(key).hasThirdPartyDependencies()) {
                    // Entries are concatenated without a separator, in map iteration order.
                    thirdPartyInfo += fSupportPackageMap.get(key).getThirdPartyInfo();
                }
            }

            // Everything from the header onward is discarded and then rebuilt from the enabled
            // packages. Example: notes "Run setup.\n" followed by the header and old text, with no
            // enabled package having dependencies, become "Run setup.\n". Notes with no header and
            // no new info are left untouched, and setData is not called.
            int thirdPartyHeaderIndex = currentNotes.indexOf(fInstallNotesHeader);
            //Clean out old third party info
            if (thirdPartyHeaderIndex != -1) {
                needsUpdate = true;
                currentNotes = currentNotes.substring(0, thirdPartyHeaderIndex);
            }
            //if there is no third-party info then leave the notes as they were.
            if (!thirdPartyInfo.isEmpty()) {
                needsUpdate = true;
                currentNotes = currentNotes + fInstallNotesHeader + "\n" + thirdPartyInfo;
            }

            if (needsUpdate) {
                fInstallNotes.setData(currentNotes);
            }
        }
    }

    /**
     * Returns a copy, so changes to the returned list do not touch the map.
     */
    public List<String> getSupportPackageKeys() {
        return new ArrayList<String>(fSupportPackageMap.keySet());
    }

    /**
     * The key must be present: HashMap.get returns null for an unknown key, so this and the next
     * three accessors then throw NullPointerException.
     */
    public boolean getEnabledofSupportPackage(String key) {
        return fSupportPackageMap.get(key).getEnabled();
    }

    public String getProductofSupportPackage(String key) {
        return fSupportPackageMap.get(key).getProduct();
    }

    public String getNameofSupportPackage(String key) {
        return fSupportPackageMap.get(key).getName();
    }

    public String getDisplayNameofSupportPackage(String key) {
        return  fSupportPackageMap.get(key).getDisplayName();
    }

    /**
     * Returns the model's live list, not a copy. clearAll replaces that list, so a reference taken
     * earlier stops reflecting the rows after updatePackageList.
     */
    public List<String> getModelData() {
        return fModel.fData;
    }
    /**
     * Left empty, so the table stays editable whatever is passed.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }


    /**
     * Serializes each entry through its toString, including entries added by updatePackageList.
     * The order follows map iteration, not table row order.
     */
    @Override
    public List<String> getData() {
        ArrayList<String> data = new ArrayList<String>(fSupportPackageMap.size());
        for (String key : fSupportPackageMap.keySet()) {
            data.add(fSupportPackageMap.get(key).toString());
        }
        return data;
    }

    @Override
    public Component getComponent() {
        return fPanel;
    }

    /**
     * A custom TableModel used in fTable.
     */
    private class SupportPackageTableModel extends DefaultTableModel {
        /**
         * Keys into fSupportPackageMap in row order. The superclass's own data vector is never
         * used, because row count and cell values are overridden.
         */
        List<String> fData;
        int fColumnCnt;

        SupportPackageTableModel(Object[] columNames) {
            // getRowCount checks fData for null because this field is assigned only after the
            // superclass constructor returns, and an overridden method called during that
            // constructor would see null.
            super((Object[][]) null, columNames);
            fColumnCnt = columNames.length;
            clearAll();
        }

        /**
         * This overload only appends the key and fires no event, so callers must call
         * fireTableDataChanged afterwards.
         */
        void addRow(String row) {
            fData.add(row);
        }

        void clearAll() {
            fData = new ArrayList<String>();
        }

        @Override
        public int getRowCount() {
            return fData == null ? 0 : fData.size();
        }

        @Override
        public int getColumnCount() {
            return fColumnCnt;
        }
        @Override
        public Object getValueAt(int row, int column) {
            switch(column) {
            case 0:
                return fSupportPackageMap.get(fData.get(row)).getEnabled();
            case 1:
                return fSupportPackageMap.get(fData.get(row)).getDisplayName();
            case 2:
                return fSupportPackageMap.get(fData.get(row)).getProduct();
            case 3:
                // A null value means no icon is drawn and clicks on the cell are ignored.
                if (fSupportPackageMap.get(fData.get(row)).hasThirdPartyDependencies()) {
                    return fInstallNotesTooltip;
                }
                else return null;
            default:
                return null;
            }
        }


        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public Class getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return Boolean.class;
            default:
                return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int colIndex) {
            // Only the enable checkbox can be edited.
            if (colIndex == 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            assert (column == 0  && value instanceof Boolean);
            // The new state is stored in the package data, not in the table model.
            // enableSupportPackage then rewrites the install notes and notifies listeners.
            enableSupportPackage(fData.get(row), (Boolean) value);
        }
    }

    /**
     * Custom Table Cell Renderer that displays images instead of just default tooltips from table cells
     */
    private class MJTableImageRenderer extends JLabel implements TableCellRenderer {
        MJTableImageRenderer() { }
        /**
         * A single label instance renders every notes cell, so both the icon and the tooltip are
         * cleared for null values; otherwise one row's icon would carry over to another row.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            if (value != null) {
                this.setToolTipText((String)value);
                //Set the icon for this component. 
                this.setIcon(fNotesIcon);
            } else {
                this.setIcon(null);
                this.setToolTipText(null);
            }
            // Kept transparent so the table's white background shows through.
            this.setOpaque(false);

            return this;
        }
    }

    class RoundedCornerFrame extends MJFrame {

        RoundedCornerFrame() {
            super(BuiltInResources.getString("thirdparty.info.frame"));
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent evt) {
                    // The rounded shape is set when the frame is shown, after showThirdPartyNotes
                    // has sized it, so the 20-pixel corner radius fits the final bounds.
                    // Window.setShape requires an undecorated frame, which the caller provides.
                    RoundedCornerFrame.this.setShape(new RoundRectangle2D.Double(0, 0, RoundedCornerFrame.this.getWidth(), RoundedCornerFrame.this.getHeight(), ResolutionUtils.scaleSize(20), ResolutionUtils.scaleSize(20)));
                }
            });
        }

    }
}

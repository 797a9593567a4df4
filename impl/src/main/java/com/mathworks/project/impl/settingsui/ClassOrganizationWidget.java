/*
 * Builds a Swing editor that groups exported files into named classes, with one row per class
 * holding a class label and a list of that class's methods. Every change is mirrored into a
 * two-level entity hierarchy in fClassesFileSetInstance: a root entity whose children are the
 * classes, and each class owns files. Adding a method starts at a row's plus button, which opens a
 * shared popup frame listing the exported files; picking one makes the picker's renderer call
 * addMethodToClass, which updates that row's list model and writes the file to the project. Rows
 * are keyed by a "ClassN" tag built from the static counter fClassRowCount, and several maps tie
 * that tag to the row panel, the current class name and the row's method model. For the MPS
 * target, entries show parsed function signatures instead of file names, and a data-properties
 * item opens the Excel data marshalling widget.
 */
package com.mathworks.project.impl.settingsui;

import static com.mathworks.project.impl.BuiltInResources.getIcon;
import static com.mathworks.project.impl.BuiltInResources.getString;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTextField;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DocumentCellRenderer;
import com.mathworks.project.impl.HyperlinkMJLabel;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Param;
import com.mathworks.widgets.text.mcode.MTree;
import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FilenameUtils;

/**
 * Widget typed as a list of strings, but setData and getData carry nothing. Its state lives in the
 * two file set instances and in the Swing list models.
 */
@SuppressWarnings("serial")
public class ClassOrganizationWidget extends AbstractParamWidget<List<String>> {

    private MJPanel fMainPanel;
    private MJFrame fMethodPickerFrame;
    private MJPanel fMethodPanel;
    private MJButton fDropDownButton;
    private MJLabel fMethodLabel;
    private FileSetInstance fExportedFileSetInstance;
    private FileSetInstance fClassesFileSetInstance;
    private MJList fMethodsList;
    /**
     * Model for the shared picker list fMethodsList. It holds File objects from the exported file
     * set and is cleared and refilled each time the picker opens with files.
     */
    private DefaultListModel fListModel = new DefaultListModel();
    private MJLabel fNoMethodLabel;
    private MJScrollPane fMethodsListScrollPane;
    private MJButton fAddMethod;
    private MJPanel fAddClassPanel;
    private Configuration fConfig;
    /**
     * Created together with the picker frame. The picker shows it in place of the file list when
     * the exported set is empty.
     */
    MJPanel fNoMethodsPanel;
    /**
     * Maps a row number (the N of the "ClassN" tag) to that row's method list model.
     * addMethodToClass and removeMethodFromClass find rows through this map.
     */
    private HashMap<Integer, DefaultListModel> fMethodModelMap;
    /**
     * Maps a row tag such as "Class2" to the class name currently shown in that row. A rename
     * updates the value but keeps the key, so lookups by methodList.getName() still work after a
     * rename.
     */
    private HashMap<String, String> fClassNameNumberMap;
    /**
     * Maps a row tag to its row panel. The Excel add-in enable and disable methods walk this map
     * and skip the "Class1" entry.
     */
    private HashMap<String, MJPanel> fClassRowPanelMap;
    /**
     * For the MPS target, maps each displayed signature text to the file name it came from, for
     * example "y = foo (x)" to "foo.m". Deletes and property lookups use it to get back from the
     * shown text to a file.
     */
    private HashMap<String, String> fMethodNameSignatureMap;
    /**
     * Created lazily by getMethodSignature. Maps a .m file name to its File, so the data
     * properties action and hasInputsAndOutputs can find the source to parse.
     */
    private HashMap<String, File> fMethodNameFileLocationMap;
    private Param fParamNamespace;
    private Component fParamNamespaceComponent;
    private Param fParamExcelDataMarshalling;
    
    public static final String PARAM_NAMESPACE = "param.namespace";
    private static final String PARAM_TARGET_TYPE = "param.target.type";
    private static final String EXCEL_ADDIN = "subtarget.ex.addin";

    
    private static String DELETE = getString("classtool.delete");
    private static String RENAME = getString("classtool.rename");
    private static String DATAPROPERTIES = getString("data.properties");
    
    /**
     * Static, so every instance shares this one counter, and the constructor resets it to 1. It
     * numbers rows: addPanel reads it to name the method list, the add-method button and the model
     * map key.
     */
    private static int fClassRowCount = 1;
    
    private MJPanel fMainClassToolPanel;
    private MJPanel fClassHeaderPanel;
    private MJPanel fClassHeaderLabelPanel; 
    private MJLabel fMethodNameLabel;
    private MJLabel fClassNameLabel;
    private MJLabel fWarningLabel;
    
    private ExcelDataMarshallingWidget fDataMarshallingWidget;
    private boolean fIsMPSTarget = false;

    /**
     * Builds the fixed frame of the widget: the namespace param on top, a header with class and
     * method column titles, the row container, and the add-class link. No class rows are added
     * here; getSetClassFiles fills the row container from the project.
     */
    public ClassOrganizationWidget(Configuration config, ParamWidgetBinder binder, FileSetInstance exportedFileSetInstance, FileSetInstance classesFileSetInstance, boolean isMPSTarget) {

        fMainPanel = new MJPanel();
        fMethodsList = new MJList(fListModel);
        fClassRowCount = 1;
        fNoMethodLabel = new MJLabel(getString("classtool.nomethods"));
        fConfig = config;
        fExportedFileSetInstance = exportedFileSetInstance;
        fClassesFileSetInstance = classesFileSetInstance;
        // Reads the class entities first, creating the root entity if it is absent. The emptiness
        // check further down decides whether a default class must be created.
        List<EntityInstance> classInstances = setupProjectFileReadWrite();
        fIsMPSTarget = isMPSTarget;

        fMethodPanel = new MJPanel();
        fMethodLabel = new MJLabel(getString("classtool.methodname"));
        fMethodPanel.setOpaque(true);
        fMethodPanel.setBackground(Color.WHITE);
        fDropDownButton = new MJButton();
        fMethodPanel.setLayout(new FormLayout("20dlu:grow,10dlu:none", "10dlu"));
        fDropDownButton.setIcon(IconEnumerationUtils.getIcon("scrollbar_dwnarrow"));
        fDropDownButton.setOpaque(false);
        CellConstraints cc = new CellConstraints();
        fMethodPanel.add(fMethodLabel, cc.xy(1, 1));
        fMethodPanel.add(fDropDownButton, cc.xy(2, 1));

        fAddMethod = new MJButton();
        fAddMethod.setIcon(getIcon("plus.png"));
        fAddMethod.setOpaque(false);
        fAddMethod.setContentAreaFilled(false);
        fAddMethod.setBorderPainted(false);
        fAddMethod.setToolTipText(getString("classtool.addmethod.tooltip"));
        addAddMethodButtonAction(fAddMethod);

        fParamNamespace = fConfig.getTarget().getParam("param.namespace");
        // The binder creates the namespace editor and registers it. The component it returns is
        // cast to MJPanel further down, so it must be an MJPanel.
        fParamNamespaceComponent = binder.createAndRegister(fParamNamespace);

        fParamExcelDataMarshalling = fConfig.getTarget().getParam("param.function.data");
        fDataMarshallingWidget = new ExcelDataMarshallingWidget(fConfig, fParamExcelDataMarshalling);
        binder.register(fParamExcelDataMarshalling, fDataMarshallingWidget);
        // Edits in the data marshalling widget are re-fired as changes of this widget, so
        // listeners on this widget hear them.
        fDataMarshallingWidget.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                fireListeners();
            }
        });
        final HyperlinkMJLabel addClassLabel = new HyperlinkMJLabel(getString("classtool.addclass"),
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        
                        // Pre-increments the shared counter so the new row gets the next tag; with
                        // the counter at 1, the first click makes "Class2". addPanel("") names its
                        // label from the same counter, and an entity with that name is added to
                        // the project.
                        String className = "Class" + ++fClassRowCount;                    
                        MJPanel classPanel = addPanel("");
                        addNewEntity(className);
                        // Registers the same tag-to-name and tag-to-panel pairs that addPanel uses
                        // for an empty name. The keys are identical, so each map keeps a single
                        // entry.
                        fClassNameNumberMap.put(className, className);
                        fClassRowPanelMap.put(className, classPanel);
                    }
                }, "classtool.addclass", "");
        addClassLabel.setFont(FontUtils.getSystemUIFont().deriveFont(12.0f));
        addClassLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        fAddClassPanel = new MJPanel();
        fMainPanel.setBackground(Color.WHITE);
        fMethodModelMap = new HashMap<Integer, DefaultListModel>();
        fClassNameNumberMap = new HashMap<String, String>();
        fClassRowPanelMap = new HashMap<String, MJPanel>();
        fMethodNameSignatureMap = new HashMap<String, String>();
        fMainClassToolPanel = new MJPanel();
        fMainClassToolPanel.setLayout(new BoxLayout(fMainClassToolPanel, BoxLayout.PAGE_AXIS));
        fMainClassToolPanel.setVisible(true);
        fMainClassToolPanel.setToolTipText(getString("classtool.methodset"));
        // An empty project gets a default entity named from the counter, which is "Class1" after
        // the reset above, so a new project starts with one class.
        if (classInstances.isEmpty()) {
            addNewEntity("Class" + fClassRowCount);
        }
        fClassHeaderPanel = new MJPanel();
        // The first column is 100dlu wide, matching the class-label column of each row layout in
        // addPanel, so the header titles line up with the rows.
        fClassHeaderPanel.setLayout(new FormLayout("100dlu:none, fill:d:grow", "13dlu:none"));
        fClassHeaderPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
        fClassHeaderPanel.setBackground(Color.WHITE);

        fClassHeaderLabelPanel = new MJPanel();
        fClassHeaderLabelPanel.setBackground(Color.WHITE);
        fClassHeaderLabelPanel.setLayout(new GridLayout(1, 2));
        // The warning icon is prepared here but only placed in the header by
        // disableExtraClassesForExcelAddinTarget.
        fWarningLabel = new MJLabel();
        fWarningLabel.setIcon(IconEnumerationUtils.getIcon("step_warning"));
        fWarningLabel.setToolTipText(getString("classtool.excelwarning"));

        fMethodNameLabel = new MJLabel(getString("classtool.methodname"));
        fMethodNameLabel.setFont(FontUtils.getSystemUIFont());
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 7, 0, 0);
        MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY);
        fMethodNameLabel.setBorder(BorderFactory.createCompoundBorder(matteBorder, emptyBorder));

        fClassNameLabel = new MJLabel(getString("classtool.classname"));
        fClassNameLabel.setFont(FontUtils.getSystemUIFont());
        fClassNameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        CellConstraints cellConstraints = new CellConstraints();
        fClassHeaderLabelPanel.add(fClassNameLabel);
        fClassHeaderPanel.add(fClassHeaderLabelPanel, cellConstraints.xy(1, 1));
        fClassHeaderPanel.add(fMethodNameLabel, cellConstraints.xy(2, 1));
        CellConstraints cc1 = new CellConstraints();
        // Four rows, in order: the namespace param, the header, the class rows, and the add-class
        // link. The last row stays empty for the MPS target.
        fMainPanel.setLayout(new FormLayout("fill:d:grow",
                "fill:d:grow,13dlu:none,top:d:grow,fill:d:grow"));
        // The add-class link is only built into the layout for targets other than MPS.
        if (!fIsMPSTarget) {
            addClassLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 0));
            fAddClassPanel.setLayout(new FormLayout("5dlu:none, 50dlu:none,fill:d:grow", "fill:d:grow"));
            fAddClassPanel.add(addClassLabel, cc1.xyw(1, 1, 2));
            fAddClassPanel.setBackground(Color.WHITE);   
            fAddClassPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
            fMainPanel.add(fAddClassPanel, cc1.xy(1, 4));
        }
        fMainPanel.add(fParamNamespaceComponent, cc1.xy(1, 1));
        ((MJPanel) fParamNamespaceComponent).setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(8, 8, 8, 8),
                        BorderFactory.createLineBorder(Color.LIGHT_GRAY))));
        fMainPanel.add(fClassHeaderPanel, cc1.xy(1, 2));
        fMainPanel.add(fMainClassToolPanel, cc1.xy(1, 3));
        fMainPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.LIGHT_GRAY));

    }

    /**
     * Add a new row for a class
     * 
     * @param classNameFromFile
     * @return MJPanel (Row where class and methods will go)
     */
    private MJPanel addPanel(final String classNameFromFile) {
        // The panel object is created and returned at once, but its contents are built inside the
        // runnable. Until that runnable has run, a caller holds an empty panel.
        final MJPanel classRowContainerPanel = new MJPanel();

        // Every field read inside, fClassRowCount included, is read when the runnable runs. The
        // row tag, the model map key and the button name all come from that value.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
           
            @Override
            public void run() {
                final MJPopupMenu methodsPopupMenu = new MJPopupMenu();
                final MJPopupMenu classPopupMenu = new MJPopupMenu();


                MJPanel classPanelSub = new MJPanel();
                
                classPanelSub.setLayout(new FormLayout("100dlu:grow", "top:d:grow"));
                classPanelSub.setBackground(Color.WHITE);

                classRowContainerPanel.setBackground(Color.WHITE);
                // Each row owns its own model and list. The list's name holds the row tag, and the
                // handlers below use it as the key into fClassNameNumberMap.
                final DefaultListModel methodModel = new DefaultListModel();
                final MJList methodList = new MJList(methodModel);
                methodList.setName("Class" + fClassRowCount);
                methodList.setCellRenderer(new NewTableCellRenderer());
                // Both scroll bars are turned off, so the wrapping list makes the row taller
                // instead of scrolling.
                MJScrollPane methodsScrollPane = new MJScrollPane(
                            MJScrollPane.VERTICAL_SCROLLBAR_NEVER,
                    MJScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

                methodsScrollPane.getViewport().add(methodList);
                methodsScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
                methodsScrollPane.setOpaque(true);             
                methodsScrollPane.setBackground(Color.WHITE);
                final MJMenuItem classDelete = new MJMenuItem(DELETE);
                classDelete.setMnemonic(KeyEvent.VK_D);
                classDelete.getAccessibleContext().setAccessibleDescription(
                        DELETE);
                // Deletes in a fixed order. The class name is read by row tag before the tag is
                // removed from both maps; then the entity is removed from the project, and finally
                // the row is cleared and detached from the container.
                classDelete.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String className = fClassNameNumberMap.get(methodList.getName());
                        fClassNameNumberMap.remove(methodList.getName());
                        fClassRowPanelMap.remove(methodList.getName());
                        removeClassfromProject(className);
                        methodModel.removeAllElements();
                              methodList.removeAll();             
                              fMainClassToolPanel.remove(classRowContainerPanel);                                
                              fMainClassToolPanel.repaint();
                              fMainClassToolPanel.revalidate();
                              fMainPanel.repaint();
                              fMainPanel.revalidate();
                    }
                });

                MJMenuItem renameItem = new MJMenuItem(RENAME);
                renameItem.setMnemonic(KeyEvent.VK_R);
                renameItem.getAccessibleContext().setAccessibleDescription(
                        RENAME);

                MJMenuItem methodDelete = new MJMenuItem(DELETE);
                methodDelete.setMnemonic(KeyEvent.VK_D);
                methodDelete.getAccessibleContext().setAccessibleDescription(
                        DELETE);
                methodDelete.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deleteMethod(methodList, methodModel);

                    }
                });

                // The Delete key on the method list does the same as the Delete menu item; both
                // call deleteMethod with this row's list and model.
                KeyStroke deleteKey = KeyStroke.getKeyStroke("DELETE");
                methodList.getInputMap().put(deleteKey, "deletefile");
                methodList.getActionMap().put("deletefile", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        deleteMethod(methodList, methodModel);
                    }
                });

                final MJMenuItem dataProperties = new MJMenuItem(DATAPROPERTIES);
                dataProperties.setName("data.properties.menuitem");
                // The selected entry is a signature, and the signature map gives its file name. A
                // .p name is turned into the .m name because the location map is keyed by the .m
                // file that getMethodSignature parsed; for example "foo.p" becomes "foo.m".
                dataProperties.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (fMethodNameSignatureMap.get(methodModel.get(methodList.getSelectedIndex()))
                                .endsWith(".p")) {
                            String fName = fMethodNameSignatureMap.get(methodModel.get(methodList.getSelectedIndex()))
                                    .replace(".p", ".m");
                            fDataMarshallingWidget.displayDataMarshallingWidget(fMethodNameFileLocationMap
                                    .get(fName));
                        }

                        else {
                            fDataMarshallingWidget.displayDataMarshallingWidget(fMethodNameFileLocationMap
                                    .get(fMethodNameSignatureMap.get(methodModel.get(methodList.getSelectedIndex()))));
                        }

                    }
                });

                // The data properties item is added only for the MPS target. The Delete item is
                // offered in every case.
                if (fIsMPSTarget)
                    methodsPopupMenu.add(dataProperties);
                methodsPopupMenu.add(methodDelete);
                classPopupMenu.add(classDelete);

                classPopupMenu.add(renameItem);

                methodList.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The popup opens only for a right click while an item within the model's
                        // bounds is selected.
                        if (SwingUtilities.isRightMouseButton(e)
                                && methodList.getSelectedIndex() >= 0
                                && methodList.getSelectedIndex() < methodModel.getSize()) {

                            // For the MPS target, a .p entry enables the item only when its .p
                            // file sits beside the recorded .m file; entries that are not .p skip
                            // that test. The parsed function must then declare at least one input
                            // or output.
                            if (fIsMPSTarget) {
                                if (!existMATLABFunctionForPFile(fMethodNameSignatureMap
                                        .get(methodModel.get(methodList.getSelectedIndex())))) {
                                    dataProperties.setEnabled(false);
                                } else {
                                    dataProperties.setEnabled(hasInputsAndOutputs(fMethodNameSignatureMap
                                            .get(methodModel.get(methodList.getSelectedIndex()))));
                                }

                            } else {
                                dataProperties.setEnabled(true);
                            }

                            methodsPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                });

                // Per-row plus button. Its name "add.method.N" carries the row number to the
                // picker frame, and addAddMethodButtonAction reads that number back by splitting
                // the name.
                final MJButton addMethod = new MJButton();
                addMethod.setIcon(getIcon("plus.png"));
                addMethod.setOpaque(false);
                addMethod.setContentAreaFilled(false);
                addMethod.setBorderPainted(false);
                addMethod.setToolTipText(getString("classtool.addmethod.tooltip"));
                addMethod.setName("add.method." + fClassRowCount);
                addAddMethodButtonAction(addMethod);
                // The shared picker list gets a new renderer on every new row, built with the
                // counter value at that moment.
                MethodListRenderer alist = new MethodListRenderer(fClassRowCount);
                fMethodsList.setCellRenderer(alist);

                final MJLabel classLabel;
                // An empty name means a new row from the add-class link: the label takes the
                // counter tag and registers itself in both maps. A name from the project is shown
                // as it is, and getSetClassFiles registers those rows itself.
                if (classNameFromFile.isEmpty()) {
                    classLabel = new MJLabel("Class" + fClassRowCount);
                    classLabel.setName("classtool.classname.Class" + fClassRowCount);
                    fClassNameNumberMap.put(classLabel.getText(), classLabel.getText());
                    fClassRowPanelMap.put(classLabel.getText(), classRowContainerPanel);
                } else {
                    classLabel = new MJLabel(classNameFromFile);
                    classLabel.setName("classtool.classname." + classNameFromFile);
                }
                final CellConstraints cc3 = new CellConstraints();
                // Editing swaps this text field into the label's place; both the field and the
                // label use cell (1,1) of cc3.
                final MJTextField field = new MJTextField();                
                field.setText(classLabel.getText());
                field.setEditable(true);
                field.setName("classtool.classnametextfield." + classLabel.getText());
                classLabel.setIcon(BuiltInResources.getIcon("C_16X16.png"));
                classLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 0));
                // A double click starts editing. A right click on an enabled label opens the class
                // menu, with Delete enabled only when the target type is not the Excel add-in
                // subtarget and the target is not MPS.
                classLabel.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() == 2) {
                            classRowContainerPanel.remove(classLabel);
                            classRowContainerPanel.add(field, cc3.xy(1, 1));
                            field.requestFocus();
                            classRowContainerPanel.repaint();
                            classRowContainerPanel.revalidate();
                        } else if (SwingUtilities.isRightMouseButton(e)) {                           
                                    if(classLabel.isEnabled()) {
                                        if (!fConfig.getParamAsString(PARAM_TARGET_TYPE).equals(EXCEL_ADDIN) && !fIsMPSTarget) {
                                  
                                            classDelete.setEnabled(true);
                                        }
                                        else {
                                                classDelete.setEnabled(false);
                                            }
                                        classPopupMenu.show(e.getComponent(),e.getX(), e.getY());
                                    }                  
                        }
                    }
                });
                // Keyboard focus highlights the label. A second mouse listener below does the same
                // on click and clears the highlight when the pointer leaves.
                classLabel.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        
                              selectClassLabel(classLabel, classRowContainerPanel);
                                         
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                              unselectClassLabel(classLabel, classRowContainerPanel);            
                    }
                });
                
                classLabel.setFocusable(true);
                classLabel.setOpaque(true);
                classLabel.setBackground(Color.WHITE);
                classLabel.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        selectClassLabel(classLabel, classRowContainerPanel);
                    }
                    public void mouseExited(MouseEvent e) {
                              unselectClassLabel(classLabel, classRowContainerPanel);                                 
                    }
                });
                
                
                classPanelSub.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.LIGHT_GRAY));
                CellConstraints cc4 = new CellConstraints();
                // HORIZONTAL_WRAP with a visible row count of -1 lays method entries out in as
                // many columns as fit, wrapping onto new lines.
                methodList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
                methodList.setFixedCellHeight(20);
                methodList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
                methodList.setVisibleRowCount(-1);
                classPanelSub.add(methodsScrollPane, cc4.xy(1, 1));

                // Registers this row's model under the current counter value. addMethodToClass
                // later looks the model up by that same number.
                fMethodModelMap.put(fClassRowCount, methodModel);
                FormLayout flayout = new FormLayout("100dlu:none,100dlu:grow, 15dlu:none",
                        "top:d:grow");
                classRowContainerPanel.setLayout(flayout);
                CellConstraints cc2 = new CellConstraints();
                classRowContainerPanel.add(classLabel, cc2.xy(1, 1));
                classRowContainerPanel.add(classPanelSub, cc2.xy(2, 1));
                classRowContainerPanel.add(addMethod, cc2.xy(3, 1));
                classRowContainerPanel.setVisible(true);

                classRowContainerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                        Color.LIGHT_GRAY));
                classRowContainerPanel.setName("classtool.classpanel.Class" + fClassRowCount);
                fMainClassToolPanel.add(classRowContainerPanel);
                fMainClassToolPanel.repaint();
                fMainClassToolPanel.revalidate();

                // Rename does the same swap as a double click on the label.
                renameItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        classRowContainerPanel.remove(classLabel);
                        classRowContainerPanel.add(field, cc3.xy(1, 1));
                        field.requestFocus();
                        classRowContainerPanel.repaint();
                        classRowContainerPanel.revalidate();

                    }
                });
                field.addKeyListener(new KeyListener() {

                    @Override
                    public void keyTyped(KeyEvent ke) {
                       // Do nothing
                    }

                    @Override
                    public void keyPressed(KeyEvent ke) {
                        int pressedKey = ke.getKeyCode();
                        // originalText is the label text before any change. Escape puts the label
                        // back in the cell and resets the field to that text.
                        String originalText = classLabel.getText();
                        if (pressedKey == KeyEvent.VK_ESCAPE) {
                            classLabel.setText(originalText);                                  
                            refreshClassLabelPanel(classRowContainerPanel, classLabel, originalText, cc3, field);
                            field.setText(originalText);
                        }                    
                              // The typed character is checked against a fixed list of punctuation
                              // characters and the space; a character from the list turns the
                              // field red and beeps. Any other key, Enter and Escape included,
                              // goes on to the checks below.
                              if(("';:,<.>/?=!@#$%^&*()`~<>\\\\/?*:#-+$|@%&()!\" ".indexOf(ke.getKeyChar())) == -1) {
                                        String strOriginal = classLabel.getText();
                                        field.setBackground(Color.WHITE);
                                        // Enter commits only a non-empty name made of letters,
                                        // digits and underscores that no other class in the
                                        // project uses. The class's own old name is dropped from
                                        // the list first, so re-entering the same name is
                                        // accepted. A duplicate turns the field red, beeps, and
                                        // leaves editing open.
                                        if(pressedKey == KeyEvent.VK_ENTER && field.getText().matches("^[a-zA-Z0-9_]*$") && !field.getText().isEmpty()) {                           
                                                  String classNameNew = field.getText();
                                                  List<String> classNameList = getClassList();
                                                  classNameList.remove(strOriginal);
                                                  if (classNameList.contains(classNameNew)) {
                                                            field.setBackground(new Color(255, 200, 200));
                                                            Toolkit.getDefaultToolkit().beep();
                                                  }
                                                  else {                                           
                                                            classRowContainerPanel.remove(field);
                                                            classLabel.setText(classNameNew);   
                                                            classRowContainerPanel.add(classLabel, cc3.xy(1, 1));
                                                            // renameClass changes the project entity and updates
                                                            // the tag map. The row tag from methodList.getName()
                                                            // stays the same.
                                                            renameClass(strOriginal, classNameNew, methodList.getName());
                                                            classRowContainerPanel.repaint();
                                                            classRowContainerPanel.revalidate();                                 
                                                  }                         
                                        }                               
                              }
                              else {                    
                                        field.setBackground(new Color(255, 200, 200));
                                        Toolkit.getDefaultToolkit().beep();
                              }                 
                    }                  

                    @Override
                    public void keyReleased(KeyEvent ke) {
                        // Do nothing
                    }
                });

                field.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent arg0) {
                        // Do Nothing
                    }

                    @Override
                    public void focusLost(FocusEvent arg0) {
                        String originalClassName = classLabel.getText();
                        String newClassName = field.getText();

                        if (field.getText().matches("^[a-zA-Z0-9]*$") && !field.getText().isEmpty()) {
                            List<String> classNameList = getClassList();
                            classNameList.remove(originalClassName);
                            if (classNameList.contains(newClassName))

                            {
                                field.setBackground(new Color(255, 200, 200));
                                Toolkit.getDefaultToolkit().beep();
                            } else {
                                classLabel.setText(newClassName);                                  
                                renameClass(originalClassName, newClassName, methodList.getName());
                                refreshClassLabelPanel(classRowContainerPanel, classLabel, newClassName, cc3, field);

                            }
                        } else {
                            classLabel.setText(originalClassName);
                                    refreshClassLabelPanel(classRowContainerPanel, classLabel, originalClassName, cc3, field); 
                        }
                        // The field is cleared after every focus loss, so the next edit starts
                        // from empty text.
                        field.setText("");
                    }

                });

            }
        });
        return classRowContainerPanel;
    }

    /**
     * Only names ending in ".p" are checked; every other name returns true. For a .p name, the .m
     * location recorded by getMethodSignature is looked up, and the .p path beside it must
     * exist. No recorded location gives false.
     */
    private boolean existMATLABFunctionForPFile(String methodSignature) {
        if (methodSignature.endsWith(".p")) {
            File mLocation = fMethodNameFileLocationMap.get(methodSignature.replace(".p", ".m"));
            if (mLocation != null) {
                // swapping ".m" for ".p"
                File actualPFile = new File(FilenameUtils.removeExtension(mLocation.getAbsolutePath()) + ".p");
                if (actualPFile.exists()) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;

        } else {
            return true;
        }

    }

    /**
     * Removes the selected entry from the project, then from the row model. The project match
     * compares file names only, so a File built from a bare name is enough. For MPS the displayed
     * signature is first mapped back to its file name; otherwise the displayed text already is the
     * file name.
     */
    private void deleteMethod(MJList methodList, DefaultListModel methodModel) {
        if (methodList.getSelectedIndex() >= 0 && methodList.getSelectedIndex() < methodModel.size()) {
            List<File> methodsList = new ArrayList<File>();
            if(fIsMPSTarget) {
                methodsList.add(new File(fMethodNameSignatureMap.get(methodList.getSelectedValue()
                        .toString())));
            }
            else {
                methodsList.add(new File(methodList.getSelectedValue()
                        .toString()));
                }
            // The class is found through the row tag, so a delete still works after the class has
            // been renamed.
            removeMethodFromClass(methodsList, fClassNameNumberMap.get(methodList.getName()), false);
            methodModel.remove(methodList.getSelectedIndex());
        }
    }
    
    /**
     * Ends editing by swapping the text field back out for the label in cell (1,1), showing the
     * given text.
     */
    private void refreshClassLabelPanel(MJPanel classRowContainerPanel, MJLabel classLabel,
            String className, CellConstraints cc3, MJTextField field) {
        classLabel.setText(className);                                 
        classRowContainerPanel.remove(field);
        classRowContainerPanel.add(classLabel, cc3.xy(1, 1));  
        classRowContainerPanel.revalidate();
        classRowContainerPanel.repaint();
    }
    
    /**
     * Disabled labels, such as rows greyed for the Excel add-in, go back to grey rather than
     * white.
     */
    private void unselectClassLabel(MJLabel classLabel, MJPanel classRowContainerPanel) {
        
              if(classLabel.isEnabled()) {
                        classLabel.setBackground(Color.WHITE);
                        classLabel.setForeground(Color.BLACK);    
              }
              else {
                        classLabel.setBackground(Color.LIGHT_GRAY);
                        classLabel.setForeground(Color.LIGHT_GRAY);
              }               
        classLabel.repaint();
        classLabel.revalidate(); 
        classRowContainerPanel.repaint();
        classRowContainerPanel.revalidate();
    }
    
    private void selectClassLabel(MJLabel classLabel, MJPanel classRowContainerPanel) {
        classLabel.setBackground(new Color(51,153,255));
        classLabel.setForeground(Color.WHITE);   
        classLabel.repaint();
        classLabel.revalidate(); 
        classRowContainerPanel.repaint();
        classRowContainerPanel.revalidate();
    }
    
    /**
     * Opens the shared method picker next to the clicked button. The frame is built on first use
     * and reused after that. Its name is set to the row number, so the renderer and
     * addMethodToClass know which row receives the picked file.
     */
    private void addAddMethodButtonAction(final MJButton button) {
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {              

                // One-time setup: an undecorated frame that hides when it loses window focus or
                // when Escape is pressed.
                if (fMethodPickerFrame == null) {
                    fMethodPickerFrame = new MJFrame();
                    fNoMethodsPanel = new MJPanel();
                    fNoMethodsPanel.setLayout(new FormLayout("center:pref:grow","20dlu:grow"));
                    fMethodPickerFrame.setName("method.picker.frame");
                    fMethodPickerFrame.setUndecorated(true);
                    fMethodPickerFrame.setBackground(SectionPanel.APP_INNER_BACKGROUND);
                    if (isTranslucencyCapable()) {
                        AWTUtilities.setWindowOpaque(fMethodPickerFrame, true);
                    }

                    fMethodPickerFrame.addWindowFocusListener(new WindowFocusListener() {                
                                  @Override
                        public void windowGainedFocus(WindowEvent e) {
                                  
                        }

                        @Override
                        public void windowLostFocus(WindowEvent e) {             
                                  fMethodPickerFrame.hide();
                        }
                        
                    });

                    KeyStroke keyStrokeEsc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
                    fMethodPickerFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                            .put(keyStrokeEsc, "ESCAPE");
                    fMethodPickerFrame.getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            fMethodPickerFrame.hide();
                        }
                    });

                }
                
                try  {                                
                    // For a button named "add.method.3", the split leaves "3" at index 1, and that
                    // becomes the frame name.
                    String[] splittedName = button.getName().split("add.method.");
                    fMethodPickerFrame.setName(splittedName[1]);                              
                    // getLocationOnScreen throws IllegalStateException when the button is not
                    // showing. In that case the button's position within its parent is used
                    // instead.
                    fMethodPickerFrame.setLocation(button.getLocationOnScreen().x - 200, button.getLocationOnScreen().y);
                }
                catch (IllegalStateException ise) {
                    fMethodPickerFrame.setLocation(button.getLocation().x, button.getLocation().y);
                }

                Set<File> files = fExportedFileSetInstance.getFiles();
                // With an empty exported set, the no-methods panel is shown instead of the list.
                // The frame is placed to the left of the button by the panel's preferred width and
                // made 20 pixels wider than that width.
                if (files.size() == 0) {
                    if (fMethodsListScrollPane != null) {
                              fMethodPickerFrame.remove(fMethodsListScrollPane);
                    }
                            
                    CellConstraints cc = new CellConstraints();
                    fNoMethodsPanel.add(fNoMethodLabel, cc.xy(1, 1));                             
                    fMethodPickerFrame.add(fNoMethodsPanel);
                    Dimension prefSize = fNoMethodsPanel.getPreferredSize();                              
                    fMethodPickerFrame.setLocation(button.getLocationOnScreen().x - prefSize.width, button.getLocationOnScreen().y);                              
                    fMethodPickerFrame.setSize(new Dimension(prefSize.width + 20, prefSize.height));  
                    fNoMethodLabel.setBorder(BorderFactory.createEmptyBorder(10, 1, 10, 1));                     
                              fNoMethodLabel.setOpaque(false);                     
                              fNoMethodLabel.setBackground(Color.WHITE);
                              fNoMethodsPanel.setBorder(BorderFactory.createCompoundBorder(
                                        BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                                        BorderFactory.createEmptyBorder(0, 5, 0, 5)));
                              fMethodPickerFrame.setBackground(Color.WHITE);                                           
                } else 
                              {
                                        	// With files, the shared model is cleared and refilled
                                        	// with the exported files, skipping duplicates, and
                                        	// the frame gets a fixed 200x70 size.
                                        	fListModel.removeAllElements();
                                        	fMethodPickerFrame.remove(fNoMethodsPanel); 
                                        	fMethodPickerFrame.setSize(200, 70);                                       
                                        	if (fMethodsListScrollPane == null) {                                        
                                                  fMethodsListScrollPane = new MJScrollPane();
                                                  fMethodsListScrollPane.setBorder(BorderFactory.createCompoundBorder(
                                        			fMethodsListScrollPane.getBorder(), BorderFactory
                                        			.createEmptyBorder(0, 2, 0, 0)));
                                        	}
                                        	fMethodsListScrollPane.getViewport().add(fMethodsList);
                                        	fMethodsListScrollPane.setOpaque(true);                                        	
                                        	fMethodsListScrollPane.revalidate();
                                        	fMethodsListScrollPane.repaint();
                                        	fMethodsListScrollPane.setBackground(Color.WHITE);
                                        	fMethodsListScrollPane.setMinimumSize(new Dimension(200,70));
                                        	for (File method : files) {
                                        		if(!fListModel.contains((Object) method))
                                                		fListModel.addElement(method);                                        
                                        	}
                                        	fMethodPickerFrame.add(fMethodsListScrollPane);
                              }           

                fMethodPickerFrame.show();                        
                fMethodPickerFrame.revalidate();
                fMethodPickerFrame.repaint();
    
                fMethodPickerFrame.setVisible(true);
                }
        });
    }

    /**
     * Tests the default configuration of the default screen device. The picker frame is made
     * opaque only when this test holds.
     */
    private static boolean isTranslucencyCapable() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        return AWTUtilities.isTranslucencyCapable(gc);
    }

    public List<String> getClassList() {

        // Reads names fresh from the project on each call and returns a new LinkedList. Callers
        // may remove from it, as the rename checks do, without touching the project.
        List<EntityInstance> classInstanceList = setupProjectFileReadWrite();
        List<String> classList = new LinkedList<String>();

        for (EntityInstance classInstance : classInstanceList) {
            classList.add(classInstance.getName());
        }
        return classList;
    }

    /**
     * Renames the class into a selected name
     * 
     * @param oldName
     * @param newName
     * @param className
     */
    private void renameClass(String oldName, String newName, String className) {
        // Every entity whose name equals oldName is renamed. With no class entities yet, a new
        // entity named newName is created instead. The third argument is the row tag, and its map
        // entry is set to newName in both cases.
        List<EntityInstance> classInstances = setupProjectFileReadWrite();
        if (classInstances.size() == 0) {
            addNewEntity(newName);
        } else {
            for (EntityInstance classInstance : classInstances) {
                if (classInstance.getName().equals(oldName)) {
                    classInstance.setName(newName);
                }
            }
        }
        fClassNameNumberMap.put(className, newName);
    }

    /**
     * Add the classes (and their methods) from the project file
     */
    public void getSetClassFiles() {
        // Rebuilds the rows from the project only when the project has classes; otherwise the
        // existing rows stay. Before rebuilding, the existing rows and both tag maps are cleared.
        List<EntityInstance> classInstanceList = setupProjectFileReadWrite();
        if (!classInstanceList.isEmpty()) {
             for(Component component : fMainClassToolPanel.getComponents()) {
                   fMainClassToolPanel.remove(component);
             }           
             fClassRowPanelMap.clear();
             fClassNameNumberMap.clear(); 
            for (EntityInstance classInstance : classInstanceList) {
                Set<File> fileList = fClassesFileSetInstance.getFilesForEntity(classInstance);
                // Each class gets a row registered under the current counter tag. Its files are
                // added with reopenProject set, which makes addMethodToClass use the model keyed
                // by that same counter and skip writing back to the project.
                MJPanel classRowPanel = addPanel(classInstance.getName());
                fClassRowPanelMap.put("Class" + fClassRowCount, classRowPanel);
                fClassNameNumberMap.put("Class" + fClassRowCount, classInstance.getName());
                for (File file : fileList) {
                    addMethodToClass(file, classInstance.getName(), true); 
                }
                   // The counter advances after each class only when there are several classes.
                   // For example, with three classes and a start of 1, tags Class1, Class2 and
                   // Class3 are registered and the counter ends at 4; with one class it stays at
                   // 1.
                   if(classInstanceList.size() != 1) {
                         fClassRowCount++;                                            
                   }                                                   
            }
        }
    }

    public void addNewEntity(String className) {
        // The definition needs at least two levels, a root and a class level, for the
        // child-definition lookup below.
        assert this.fClassesFileSetInstance.getDefinition().getHierarchyLevels() > 1;
        EntityInstance rootInstance;
        // Uses the first root entity, or creates and adds one from the first root-level
        // definition. The class definition is the first child of that root-level definition.
        if (!this.fClassesFileSetInstance.getRootEntities().isEmpty()) {
            rootInstance = this.fClassesFileSetInstance.getRootEntities().get(0);
        } else {
            rootInstance = new EntityInstance(this.fClassesFileSetInstance.getDefinition()
                    .getRootLevelEntities().get(0));
            this.fClassesFileSetInstance.add(rootInstance);
        }
        EntityDefinition classDef = this.fClassesFileSetInstance.getDefinition()
                .getRootLevelEntities().get(0).getChildren().get(0);

        EntityInstance classInstance = new EntityInstance(classDef);
        classInstance.setName(className);
        boolean flag = false;
        List<EntityInstance> classData = this.fClassesFileSetInstance.getChildren(rootInstance);
        if (classData.isEmpty()) {
            this.fClassesFileSetInstance.addChild(rootInstance, classInstance);

        } else {
            // If any existing class already has this name, nothing is added, so calling this twice
            // with the same name leaves one entity.
            for (EntityInstance classInstanceTest : classData) {
                if (classInstanceTest.getName().equals(className)) {
                    flag = true;
                }
            }
            if (flag == false) {
                this.fClassesFileSetInstance.addChild(rootInstance, classInstance);
            }
        }

    }

    /**
     * Add the file to an existing class and also to the project file
     * 
     * @param methodName
     * @param className
     * @param reopenProject
     */
    public void addMethodToClass(final File methodName, final String className, final boolean reopenProject) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                // During a reload, or while no picker frame exists yet, no picked row applies.
                // With reopenProject set, the model of the row numbered by fClassRowCount is used;
                // otherwise row 1's model is used.
                final DefaultListModel methodModel;
                // During a reload, or with no picker yet, no chosen row applies. With reopenProject
                // set, the model of the row currently numbered by fClassRowCount is used; otherwise
                // row 1's model is used.
                if (fMethodPickerFrame == null || reopenProject) {
                    if (reopenProject) {
                        methodModel = fMethodModelMap.get(fClassRowCount);
                    } else {
                        methodModel = fMethodModelMap.get(1);
                    }
                } else {
                    // After a pick, the picker frame's name holds the row number of the button
                    // that opened it.
                    methodModel = fMethodModelMap.get(new Integer(fMethodPickerFrame.getName()));
                }
                // Files that don't exist on disk are ignored. A file already shown in the row,
                // matched by signature for MPS and by name otherwise, is not added again.
                if (methodName.exists()) {
                    if (!methodModel.contains(fIsMPSTarget ? getMethodSignature(methodName) : methodName.getName())) {
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                            public void run() {
                                                                              
                                // For MPS the display text is the signature, and the signature map
                                // links that text back to the file name.
                                if (fIsMPSTarget) {
                                   methodModel.addElement(getMethodSignature(methodName)); 
                                   fMethodNameSignatureMap.put(getMethodSignature(methodName), methodName.getName());                                            
                                 }
                                else {                                    
                                    methodModel.addElement(methodName.getName());                                                                   
                                }                                                                                                 
                                // During a reload the project already holds the file, so the file
                                // is written to the project only for additions made by the user.
                                if (!reopenProject) {
                                    writeMethodToProject(methodName, className);
                                }
                            }
                        });
                    }
                }
                fMainClassToolPanel.repaint();
                fMainClassToolPanel.revalidate();
            }
        });
    }

    /**
     * Add to project file
     * @param methodName
     * @param className
     */
    private void writeMethodToProject(File methodName, String className) {

        // Attaches one file to a class entity. With no classes under the root, a class named from
        // the counter is created first. An empty className puts the file in the last class of the
        // list; otherwise every class with that name gets the file.
        assert this.fClassesFileSetInstance.getDefinition().getHierarchyLevels() > 1;
        EntityInstance rootInstance;
        if (!this.fClassesFileSetInstance.getRootEntities().isEmpty()) {
            rootInstance = this.fClassesFileSetInstance.getRootEntities().get(0);
        } else {
            rootInstance = new EntityInstance(this.fClassesFileSetInstance.getDefinition()
                    .getRootLevelEntities().get(0));
            this.fClassesFileSetInstance.add(rootInstance);
        }
        List<EntityInstance> classInstances = this.fClassesFileSetInstance.getChildren(rootInstance);
        Set<File> files = new HashSet<File>();
        files.add(methodName);
        if (classInstances.size() == 0) {
            String className1 = "Class" + fClassRowCount;
            addNewEntity(className1);
            classInstances = this.fClassesFileSetInstance.getChildren(rootInstance);            
        }
        if (className.isEmpty()) {
            EntityInstance classInstance = classInstances.get(classInstances.size() - 1);
            this.fClassesFileSetInstance.add(classInstance, files);

        } else {
            for (EntityInstance classInstance : classInstances) {
                if (classInstance.getName().equals(className)) {
                    this.fClassesFileSetInstance.add(classInstance, files);
                }
            }
        }
        files.clear();
       
        
    }
    
    /**
     * Remove class from the project file
     * @param className
     */
    public void removeClassfromProject(String className) {
        
    	// Removes every child of the root whose name equals className. As in the other lookups,
    	// the root is created first if it is missing.
    	assert this.fClassesFileSetInstance.getDefinition().getHierarchyLevels() > 1;
        EntityInstance rootInstance;
        if (!this.fClassesFileSetInstance.getRootEntities().isEmpty()) {
            rootInstance = this.fClassesFileSetInstance.getRootEntities().get(0);
        } else {
            rootInstance = new EntityInstance(this.fClassesFileSetInstance.getDefinition()
                    .getRootLevelEntities().get(0));
            this.fClassesFileSetInstance.add(rootInstance);
        }

       List<EntityInstance> classInstancesList = this.fClassesFileSetInstance.getChildren(rootInstance);

        for (EntityInstance classInstance : classInstancesList) {
            if (classInstance.getName().equals(className)) {
            	this.fClassesFileSetInstance.removeEntity(rootInstance, classInstance);
            }
        }
    }

    /**
     * Remove the method from the project file
     * @param removeList
     * @param className
     * @param removeAll
     */
    public void removeMethodFromClass(final List<File> removeList, final String className,
            final boolean removeAll) {
        // With removeAll, the files are removed from every class entity and then from the models
        // keyed 1 up to the class count, matching entries by signature for MPS and by file name
        // otherwise. Without it, only the project changes, for the class named className or for
        // every class when the name is empty; row models are left to the caller, as deleteMethod
        // does.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {

                List<EntityInstance> classInstanceList = setupProjectFileReadWrite();

                if (removeAll == true) {
                    for (EntityInstance classInstanceToRemove : classInstanceList) {
                        fClassesFileSetInstance.remove(classInstanceToRemove, removeList);
                    }
                    for (int i = 1; i <= classInstanceList.size(); i++) {
                        DefaultListModel methodModelToRemove = fMethodModelMap.get(i);

                        for (File method : removeList) {
                            if (fIsMPSTarget) {
                                methodModelToRemove.removeElement(getMethodSignature(method));
                            }
                            else {
                                methodModelToRemove.removeElement(method.getName());
                                }
                        }
                    }
                } else {
                    for (EntityInstance classInstance : classInstanceList) {
                        // Candidate files come from the whole file set. A candidate whose name
                        // matches is then removed from this class.
                        Set<File> filesOfClass = fClassesFileSetInstance.getFiles();
                        if (className.isEmpty()) {
                            removeFilesFromSpecifiedClassName(classInstance, filesOfClass,
                                    removeList);
                        } else {
                            if (classInstance.getName().equals(className)) {
                                removeFilesFromSpecifiedClassName(classInstance, filesOfClass,
                                        removeList);
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Get the class list from project file
     * @return List<EntityInstance>
     */
    private List<EntityInstance> setupProjectFileReadWrite() {
        // Returns the children of the first root entity, which are the class entities. If there is
        // no root yet, one is created from the first root-level definition and added, so even a
        // read adds a root to an empty set.
        assert this.fClassesFileSetInstance.getDefinition().getHierarchyLevels() > 1;
        EntityInstance rootInstance;
        if (!this.fClassesFileSetInstance.getRootEntities().isEmpty()) {
            rootInstance = this.fClassesFileSetInstance.getRootEntities().get(0);
        } else {
            rootInstance = new EntityInstance(this.fClassesFileSetInstance.getDefinition()
                    .getRootLevelEntities().get(0));
            this.fClassesFileSetInstance.add(rootInstance);
        }

        List<EntityInstance> classInstanceList = this.fClassesFileSetInstance
                .getChildren(rootInstance);
        return classInstanceList;
    }

    /**
     * Compares by file name only, so same-named files in different folders all match. Each match
     * is removed from the class one at a time.
     */
    private void removeFilesFromSpecifiedClassName(EntityInstance classInstance, Set<File> filesOfClass,
            List<File> removeFileList) {
        for (File classFile : filesOfClass) {
            for (File fileToRemove : removeFileList) {
                if (classFile.getName().equals(fileToRemove.getName())) {
                    List<File> modifiedFileList = new ArrayList<File>();
                    modifiedFileList.add(classFile);
                    this.fClassesFileSetInstance.remove(classInstance, modifiedFileList);
                    modifiedFileList.clear();
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling maps to visibility: a disabled widget is hidden rather than greyed out.
        fMainPanel.setVisible(enabled);
    }

    /**
     * No-op, because the widget keeps its data in the file set instances rather than in a list of
     * strings.
     */
    @Override
    public void setData(List<String> data) {
    }

    @Override
    public List<String> getData() {
        // Returns null; class data is available through getFileSetInstance or getClassList.
        return null;
    }

    @Override
    public MJPanel getComponent() {
        return fMainPanel;
    }


    /**
     * Hide the add class panel and disable the MJPanels of all non-default classes
     */
    public void disableExtraClassesForExcelAddinTarget() {
       // The add-class link is hidden in every case. Only when the project has more than one class
       // are all rows other than the one tagged "Class1" greyed out and disabled, and the warning
       // icon added to the header.
       if(fMainPanel != null) {
         fAddClassPanel.setVisible(false);
          List<EntityInstance> classInstanceListDisable = setupProjectFileReadWrite();
          MJPanel classRowPanelForDisabling = null;
          if (classInstanceListDisable.size() > 1) {
              for (Map.Entry<String, MJPanel> entry : fClassRowPanelMap.entrySet()) {
                  if (!entry.getKey().equals("Class1")) {
                      classRowPanelForDisabling = entry.getValue();
                      classRowPanelForDisabling.setBackground(Color.LIGHT_GRAY);
                      classRowPanelForDisabling.setForeground(Color.LIGHT_GRAY);
                      disableEnableAllComponents(classRowPanelForDisabling, false);                       
                  }
              }
              fClassHeaderLabelPanel.add(fWarningLabel);
          }          
     }
}

/**
 * Walks the component tree: the children of an MJPanel and the viewport children of an
 * MJScrollPane, recursing into nested ones. Any other type passed as the root leaves componentList
 * null, so callers pass only panels or scroll panes.
 */
private void disableEnableAllComponents(Component jcomponent, boolean enable) {
    Component[] componentList = null;
    if (jcomponent instanceof MJPanel) {
        componentList = ((MJPanel) jcomponent).getComponents();
    } else if (jcomponent instanceof MJScrollPane) {
        componentList = ((MJScrollPane) jcomponent).getViewport().getComponents();
    }
    for (Component c : componentList) {
        c.setEnabled(enable);
        if (enable) {
            c.setForeground(Color.BLACK);
            c.setBackground(Color.WHITE);
        } else {
            c.setForeground(Color.LIGHT_GRAY);
            c.setBackground(Color.LIGHT_GRAY);
        }
        if (c instanceof MJPanel || c instanceof MJScrollPane)
            disableEnableAllComponents(c, enable);
    }
}

/**
 * Show the add class panel and enable the MJPanels of all non-default classes
 */
public void enableExtraClassesForExcelAddinTarget() {
    // Reverses disableExtraClassesForExcelAddinTarget using the same more-than-one-class test:
    // rows other than "Class1" go back to white and enabled, and the warning icon is removed from
    // the header.
    if (fMainPanel != null) {
            fAddClassPanel.setVisible(true);
            List<EntityInstance> classInstanceListEnable = setupProjectFileReadWrite();
            MJPanel classRowPanelForDisabling = null;
            if (classInstanceListEnable.size() > 1) {
                for (Map.Entry<String, MJPanel> entry : fClassRowPanelMap.entrySet()) {
                    if (!entry.getKey().equals("Class1")) {
                        classRowPanelForDisabling = entry.getValue();
                        classRowPanelForDisabling.setBackground(Color.WHITE);
                        classRowPanelForDisabling.setForeground(Color.BLACK);
                        disableEnableAllComponents(classRowPanelForDisabling, true);
                    }
                }
                fClassHeaderLabelPanel.remove(fWarningLabel);
            }
    }   
}

    /**
     * Renderer for the shared picker list. Rendering a cell that is both selected and focused
     * performs the pick: it adds that File to the class of the row named by the picker frame, so
     * frame name "2" looks up tag "Class2", and then hides the frame.
     */
    protected class MethodListRenderer extends DocumentCellRenderer {

        private int classCount;

        MethodListRenderer(int classCount) {
            this.classCount = classCount;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
          
            if (isSelected && cellHasFocus) {
                MJLabel methodLabel = new MJLabel(((File) value).getName());
                methodLabel.setIcon(BuiltInResources.getIcon("M_16X16.png"));

                String className = fClassNameNumberMap.get("Class"
                        + fMethodPickerFrame.getName());
                addMethodToClass((File) value, className, false);                
                fMethodPickerFrame.hide();

            } else {
                // Cells that are not picked are drawn white with black text, whatever the
                // superclass chose.
                c.setBackground(Color.WHITE);
                c.setForeground(Color.BLACK);

            }
            return c;
        }
    }

    /**
     * Renderer for each row's method list: a method icon on every entry, grey on a disabled list,
     * and white with black text when an entry is not selected or lacks focus.
     */
    protected class NewTableCellRenderer extends DefaultListCellRenderer {

 
        NewTableCellRenderer() {

        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (!isSelected || !cellHasFocus) {
                c.setBackground(Color.WHITE);
                c.setForeground(Color.BLACK);
            }
            setIcon(BuiltInResources.getIcon("M_16X16.png"));
                    if(!list.isEnabled())
                    {
                        c.setBackground(Color.LIGHT_GRAY);
                        c.setForeground(Color.LIGHT_GRAY);
                    }
                    else if(!isSelected && !cellHasFocus)
                              {
                        c.setBackground(Color.WHITE);
                        c.setForeground(Color.BLACK);
                    }
            return c;
        }
    }
    
    /**
     * Builds the text shown for a method in the MPS target. A .p file is replaced by the .m file
     * beside it; with no .m file, the .p file name itself is returned. The file in use is recorded
     * in fMethodNameFileLocationMap under its name and then parsed.
     */
    private String getMethodSignature(File methodFile) {    
        
        if(methodFile.getName().endsWith(".p")) {
            String fileLoc = FilenameUtils.removeExtension(methodFile.getAbsolutePath()) + ".m";
            File mFile = new File(fileLoc);
            if(!mFile.exists()) {
                return methodFile.getName();
            }
            else {
                methodFile = mFile;
            }            
        }
        
        if(fMethodNameFileLocationMap == null) {
            fMethodNameFileLocationMap = new HashMap<String, File>();
        }
        fMethodNameFileLocationMap.put(methodFile.getName(), methodFile);
        
        MTree tree = null;
        // A parse failure is printed and treated the same as an empty tree.
        try {
           tree = MTree.parse(new File(methodFile.toString()));
        } catch (Exception e) {       
            e.printStackTrace();
        }
        // Fallback for an empty tree or a file with no function: the base file name followed by
        // brackets, so "foo.m" gives "foo()".
        String fileNamePlusRoundBracs = FilenameUtils.removeExtension(methodFile.getName()) + "()"; 
        if(tree == null || tree.isEmpty()) {
            return fileNamePlusRoundBracs;
        }
        
        List<MTree.Node> methodSignatureList = tree.findAsList(MTree.NodeType.FUNCTION);
        if(methodSignatureList.size() == 0) {
            return fileNamePlusRoundBracs;
        }
         
         String functionSignature = "";
         // Only the first function in the file is used. Its declared name, not the file name,
         // leads the text, followed by a space and an opening bracket.
         functionSignature = methodSignatureList.get(0).getFunctionName().getText() + " (";
         
         if(methodSignatureList.isEmpty()) {
             functionSignature += ")";
             return functionSignature;
         }
        List<MTree.Node> inputArguments = methodSignatureList.get(0).getInputArguments();
        List<MTree.Node> outputArguments = methodSignatureList.get(0).getOutputArguments();
        int counter = 0;
        for (MTree.Node input : inputArguments) {
            counter ++;
            String arg;
            // An ignored argument (a NOT node) is shown as "~", and arguments are joined with ",
            // ". For example, inputs x and ~ give "foo (x, ~)".
            if(MTree.NodeType.NOT.equals(input.getType())) {
                arg = "~";
            }
            else {
            arg = input.getText();
            }
            functionSignature += arg;
            if(counter != inputArguments.size()){
               functionSignature +=  ", ";
            }
        }
       
        functionSignature += ")";      
       int counter1 = 0;            
       // With outputs, a bracketed list is put in front: outputs a and b with input x give "[a, b]
       // = foo (x)".
       if(outputArguments.size() == 0) {
             return functionSignature;
       }        
       String outputSignature = "[";              
       for(MTree.Node output : outputArguments) {
             counter1 ++;
             String arg;
             if(MTree.NodeType.NOT.equals(output.getType())) {
                   arg = "~";
             }
             else {
             arg = output.getText();
             }
             outputSignature += arg;
             if(counter1 != outputArguments.size()){
            	 outputSignature += ", ";
             }
       }
       functionSignature = outputSignature + "] = " + functionSignature;
       return functionSignature;     
    }
    
    /**
     * True when the first function in the file declares at least one input or one output; either
     * one is enough. False for an unparseable file, a file with no function, or a .p name with no
     * recorded .m file.
     */
    private boolean hasInputsAndOutputs(String methodSignature) {
        
        File originalFile;
        if (methodSignature.endsWith(".p")) {
            File mLocation = fMethodNameFileLocationMap.get(methodSignature.replace(".p", ".m"));
            if (mLocation != null) {
                originalFile = new File(mLocation.getAbsolutePath().replace(".p", ".m"));
            } else {
                return false;
            }
        } else {
            // Input that is not a .p name is a file name and is looked up directly in the location
            // map.
            originalFile = fMethodNameFileLocationMap.get(methodSignature);
        }

        MTree tree = null;
        try {
            tree = MTree.parse(originalFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tree == null || tree.isEmpty()) {
            return false;
        }
        List<MTree.Node> methodSignatureList = tree.findAsList(MTree.NodeType.FUNCTION);
        if(methodSignatureList.size() == 0) {
            return false;
        }        
        List<MTree.Node> inputArguments = methodSignatureList.get(0).getInputArguments();
        List<MTree.Node> outputArguments = methodSignatureList.get(0).getOutputArguments();
    
        if(inputArguments.size() == 0 && outputArguments.size() == 0)
            return false;
        else 
            return true;
   }

    public void updateNamespaceParam() {
        // Shows the namespace editor only when the configuration marks that param as visible.
        fParamNamespaceComponent.setVisible(fConfig.isParamVisible(fParamNamespace.getKey()));
    }

    public Param getNamespaceParam() {
        return fParamNamespace;
    }

    public FileSetInstance getFileSetInstance() {
        return fClassesFileSetInstance;
    }

}

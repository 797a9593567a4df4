/*
 * Shows one frame with two tabs: one creates a project file from a typed name, a location and a
 * target, and the other opens a recent or browsed project. The static invoke overloads fetch the
 * licensed targets and filter them by plugin key. They then either show the dialog already held in
 * sInstance again or build a new one; if no targets remain and the plugin manager has no messages,
 * an error box appears instead. The field validators and the target combo box set whether the New
 * OK button is enabled, and a tab change moves the default button. The new, open, cancel and
 * window-closing paths each dispose the frame and clear sInstance, so the next invoke builds a
 * fresh dialog.
 */
package com.mathworks.project.impl;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.mwswing.FilePatternFilter;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJFileChooserPerPlatform;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.mwswing.MouseUtils;
import com.mathworks.mwswing.validation.ValidationListener;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.desktop.ProjectClient;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.model.XslInput;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.util.FileUtils;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.widgets.TextFieldWithBalloonTip;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class NewOrOpenDialog {

    /**
     * Holds the one live dialog. It is set in invoke's callback and cleared wherever the frame is
     * disposed, so a non-null value means there is an open dialog to show again.
     */
    private static NewOrOpenDialog sInstance;

    private final MJFrame fDialog;

    /**
     * Both maps keep the input order. If two targets share a key or a name, the later one replaces
     * the value under that key or name.
     */
    private final Map<String, Target> fTargetsByKey;

    private final Map<String, Target> fTargetsByName;

    private final TextFieldWithBalloonTip fNameField;

    private final TextFieldWithBalloonTip fLocationField;

    private final TargetSelector fTargetSelector;

    private final MJList fRecentProjectList;

    private final MJTabbedPane fTabs;

    private final MJButton fNewOkButton;

    private final MJButton fOpenOkButton;

    /**
     * When automaticTargetSelection is true the target row is left out of the New tab. It is
     * forced back to false below if the combo box holds targets from more than one plugin.
     */
    private NewOrOpenDialog(final List<Target> targets, boolean automaticTargetSelection) {
        fDialog = new MJFrame();
        fTargetsByKey = new LinkedHashMap<String, Target>();
        fTargetsByName = new LinkedHashMap<String, Target>();
        // These maps must be filled before TargetSelector is built at the line below, because its
        // constructor reads fTargetsByKey.
        for (Target target : targets) {
            fTargetsByKey.put(target.getKey(), target);
            fTargetsByName.put(target.getName(), target);
        }

        // Create some common parts of the dialog
        fLocationField = new TextFieldWithBalloonTip(new ProjectLocationValidator());
        fLocationField.getTextField().setName("newproject.location");
        fLocationField.getTextField().setColumns(35);
        // The name validator gets a callback that builds a File from the trimmed location text
        // each time it is called, so it sees the location as it is then, not as it was at
        // construction.
        fNameField = new TextFieldWithBalloonTip(
                new ProjectNameValidator(new ReturnRunnable<File>() {
                    public File run() {
                        return new File(fLocationField.getText().trim());
                    }
                }));
        fNameField.getTextField().setColumns(35);
        fNameField.getTextField().setName("newproject.name");
        MJButton browseButton = new BrowseButton();
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Falls back one level: if the text is not an existing directory, its parent is
                // tried, and if that is null or missing, the MATLAB current directory is used. For
                // example, with "/a/b/missing" and an existing /a/b, the chooser opens in /a/b.
                File startDir = new File(fLocationField.getText());
                if (!startDir.exists() || !startDir.isDirectory()) {
                    startDir = startDir.getParentFile();
                }
                if (startDir == null || !startDir.exists()) {
                    startDir = MatlabPath.getCurrentDirectory();
                }
                MJFileChooserPerPlatform chooser = new MJFileChooserPerPlatform(startDir);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle(BuiltInResources.getString("prompt.location"));
                chooser.showOpenDialog(fDialog);
                // The field changes only when the chooser is approved with a file, so cancelling
                // leaves the typed location as it was.
                if (chooser.getState() == JFileChooser.APPROVE_OPTION) {
                    File selection = chooser.getSelectedFile();
                    if (selection != null) {
                        fLocationField.setText(selection.getAbsolutePath());
                    }
                }
            }
        });
        browseButton.setName("newproject.browse");

        fTargetSelector = new TargetSelector();
        Set<String> pluginKeys = new HashSet<String>();
        for (Target target : fTargetSelector.getTargets()) {
            pluginKeys.add(target.getPlugin().getKey());
        }
        // Targets from several plugins cannot be told apart without the combo box, so automatic
        // selection is turned off and the target row is shown.
        if (pluginKeys.size() > 1) {
            automaticTargetSelection = false;
        }
        // Create the open project panel
        fRecentProjectList = new MJList();
        fRecentProjectList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fRecentProjectList.setName("openproject.recent");
        fRecentProjectList.setCellRenderer(new DocumentCellRenderer());

        // Populate the list. If there are entries, select the first one.
        fRecentProjectList.setListData(new Vector<>(ProjectManager.getRecentProjects(Integer.MAX_VALUE)));
        // Selecting the first entry makes the Open OK action enabled from the start, through the
        // check made further down.
        if (fRecentProjectList.getModel().getSize() > 0) {
            fRecentProjectList.setSelectedIndex(0);
        }
        fRecentProjectList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (MouseUtils.isDoubleClickEvent(evt)) {
                    doOpen((File) fRecentProjectList.getSelectedValue());
                }
            }
        });
        fRecentProjectList.setVisibleRowCount(6);
        if (fRecentProjectList.getModel().getSize() == 0) {
            // Use a fixed row height while the list is empty
            fRecentProjectList.setFixedCellHeight(18);
        }
        // Actions
        final MJAbstractAction cancelAction = new MJAbstractAction(BuiltInResources.getString("button.cancel")) {
            public void actionPerformed(ActionEvent evt) {
                fDialog.setVisible(false);
                fDialog.dispose();
                sInstance = null;
            }
        };
        final MJAbstractAction newOkAction = new MJAbstractAction(BuiltInResources.getString("button.ok")) {
            public void actionPerformed(ActionEvent event) {
                doNew();
            }
        };

        // This listener and the validation listener below each set the OK enabled state from their
        // own condition alone. This one tracks only whether a target is selected.
        fTargetSelector.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Target target = fTargetSelector.getSelectedTarget();
                newOkAction.setEnabled(target != null);
            }
        });
        newOkAction.setTip(null);
        cancelAction.setTip(null);
        fNewOkButton = new MJButton(newOkAction);
        fNewOkButton.setName("newproject.ok");
        MJButton newCancelButton = new MJButton(cancelAction);
        newCancelButton.setName("newproject.cancel");
        JPanel newButtonBar = ButtonBarFactory.buildRightAlignedBar(fNewOkButton, newCancelButton);
        // Only INVALID disables the button; any other validity enables it. The listener is shared
        // by the name and location fields and reacts to whichever field reported the change.
        ValidationListener listener = new ValidationListener() {
            public void validityChanged(Validity oldValidity, Validity newValidity) {
                fNewOkButton.setEnabled(newValidity != Validity.INVALID);
            }
        };
        fNameField.getTextField().addValidationListener(listener);
        fLocationField.getTextField().addValidationListener(listener);

        MJButton openBrowseButton = new MJButton(BuiltInResources.getString("button.browse"));
        openBrowseButton.setName("openproject.browse");
        openBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                browseForProject(fDialog, new ParameterRunnable<File>() {
                    public void run(File arg) {
                        doOpen(arg);
                    }
                });
            }
        });
        final MJAbstractAction openOkAction = new MJAbstractAction(BuiltInResources.getString("button.ok")) {
            public void actionPerformed(ActionEvent event) {
                doOpen((File) fRecentProjectList.getSelectedValue());
            }
        };
        openOkAction.setTip(null);
        fOpenOkButton = new MJButton(openOkAction);
        fOpenOkButton.setName("openproject.ok");
        MJButton openCancelButton = new MJButton(cancelAction);
        openCancelButton.setName("openproject.cancel");
        JPanel openButtonBar = ButtonBarFactory.buildRightAlignedBar(openBrowseButton, fOpenOkButton, openCancelButton);
        openButtonBar.setOpaque(false);

        // The initial state is set here because the selection listener added next only runs on
        // later changes.
        openOkAction.setEnabled(fRecentProjectList.getSelectedIndex() != -1);
        fRecentProjectList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                openOkAction.setEnabled(fRecentProjectList.getSelectedIndex() != -1);
            }
        });

        // Setup default field values
        File initialDirectory = MatlabPath.getCurrentDirectory();
        // Asks FileUtils for a file based on "Untitled" and ".prj" in the current directory. Only
        // its name goes into the name field, while the location field gets the directory itself.
        File proposedFile = FileUtils.getNextNamedFile(initialDirectory, "Untitled", ".prj"); //$NON-NLS-1$ //$NON-NLS-2$
        fLocationField.setText(initialDirectory.getAbsolutePath());
        fNameField.setText(proposedFile.getName());
        // Computed once from both fields, because the validation listener only reacts to changes
        // made after this point.
        fNewOkButton.setEnabled(fNameField.getTextField().getValidity() != Validity.INVALID
                && fLocationField.getTextField().getValidity() != Validity.INVALID);

        // The stored preference is matched first as a target key, then as a target name, and
        // otherwise the first combo entry is used. If the combo box is empty, nothing is selected.
        String selectedTargetKey = ProjectPrefs.LAST_SELECTED_TARGET_KEY.get();
        Target initTarget = fTargetsByKey.get(selectedTargetKey);
        List<Target> targetList = fTargetSelector.getTargets();
        if (initTarget != null) {
            fTargetSelector.setSelectedTarget(initTarget);
        } else {
            Target nameTarget = fTargetsByName.get(selectedTargetKey);
            if (nameTarget != null) {
                fTargetSelector.setSelectedTarget(nameTarget);
            } else if (!targetList.isEmpty()) {
                fTargetSelector.setSelectedTarget(targetList.get(0));
            }
        }
        // Closing from the title bar disposes the frame and clears sInstance, the same as Cancel,
        // so a stale instance is never shown again.
        fDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fDialog.dispose();
                sInstance = null;
            }
        });

        CellConstraints cc = new CellConstraints();
        // The text field column grows and the browse button keeps its preferred width. The gap is
        // 1dlu on Macintosh and 3dlu elsewhere.
        MJPanel locationPanel = new MJPanel(new FormLayout("d:grow, "
                + (PlatformInfo.isMacintosh() ? "1dlu" : "3dlu") + ", p", "center:p"));
        locationPanel.setOpaque(false);
        locationPanel.add(fLocationField.getTextField(), cc.xy(1, 1));
        locationPanel.add(browseButton, cc.xy(3, 1));

        // Without the target row the rows are 10dlu, name, gap, location, grow, buttons, gap, so
        // the button bar sits in row 6. The extra "4dlu, p" for the target row pushes it to row 8,
        // which is why the xyw call below picks 6 or 8 and spans columns 2 to 4.
        MJPanel newProjectPanel = new MJPanel(new FormLayout("10dlu, d, 4dlu, fill:d:grow, 3dlu", "10dlu, p, 4dlu, p, "
                + (automaticTargetSelection ? "" : "4dlu, p, ") + " 8dlu:grow, p, 4dlu"));
        newProjectPanel.add(new MJLabel(BuiltInResources.getString("newproject.label.name")), cc.xy(2, 2));
        newProjectPanel.add(fNameField.getTextField(), cc.xy(4, 2));
        newProjectPanel.add(new MJLabel(BuiltInResources.getString("newproject.label.location")), cc.xy(2, 4));
        newProjectPanel.add(locationPanel, cc.xy(4, 4));
        if (!automaticTargetSelection) {
            newProjectPanel.add(new MJLabel(BuiltInResources.getString("newproject.label.target")), cc.xy(2, 6));
            newProjectPanel.add(fTargetSelector.getComponent(), cc.xy(4, 6));
        }
        newProjectPanel.add(newButtonBar, cc.xyw(2, automaticTargetSelection ? 6 : 8, 3));
        newButtonBar.setOpaque(false);
        newProjectPanel.setOpaque(false);

        MJPanel openProjectPanel = new MJPanel(new FormLayout("3dlu, fill:d:grow, 3dlu", "3dlu, d, 3dlu, fill:d:grow, 8dlu, p, 4dlu"));
        openProjectPanel.setOpaque(false);
        openProjectPanel.add(new MJLabel(BuiltInResources.getString("openproject.recent.prompt")), cc.xy(2, 2));
        openProjectPanel.add(new MJScrollPane(fRecentProjectList), cc.xy(2, 4));
        openProjectPanel.add(openButtonBar, cc.xy(2, 6));

        // requestFocus is overridden so that focus on the New tab lands in the name field with
        // only the base name selected. For "MyProj.prj" (length 10), characters 0 to 6 are
        // selected, leaving ".prj" untouched. On the Open tab, focus goes to the recent list.
        fTabs = new MJTabbedPane(SwingConstants.TOP) {
            @Override
            public void requestFocus() {
                if (getSelectedIndex() == 0) {
                    String text = fNameField.getText();
                    if (text.endsWith(".prj")) {
                        // Select the name without the extension
                        fNameField.getTextField().setSelectAllOnFocus(false);
                        fNameField.getTextField().select(0, text.length() - ".prj".length());
                        fNameField.getTextField().requestFocus();
                        // Reset the default behavior
                        Timer t = new Timer(300, new ActionListener() {
                            public void actionPerformed(ActionEvent arg0) {
                                fNameField.getTextField().setSelectAllOnFocus(true);
                            }
                        });
                        t.setRepeats(false);
                        t.start();
                    } else {
                        fNameField.getTextField().selectAll();
                        fNameField.getTextField().requestFocus();
                    }
                } else {
                    fRecentProjectList.requestFocus();
                }
            }
        };
        fTabs.setName("neworopen.tabs");
        fTabs.addTab("  " + BuiltInResources.getString("tab.newproject") + "  ", newProjectPanel);
        fTabs.addTab(" " + BuiltInResources.getString("tab.openproject") + " ", openProjectPanel);

        // Switching tabs moves the default button, so Enter triggers the OK button of the visible
        // tab.
        fTabs.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent arg0) {
                setAppropriateDefaultButton();
            }});

        // Construct the dialog
        fDialog.setLayout(new FormLayout("3dlu, fill:d:grow, 3dlu", "2dlu, fill:d:grow, 3dlu"));
        fDialog.add(fTabs, cc.xy(2, 2));

        // The deployment title is used if any combo target is a deployment target, and the
        // code-generation title otherwise. With automatic selection, a target-specific title from
        // the selected target may then replace it.
        fDialog.setTitle(hasDeploymentOptions() ? BuiltInResources.getString("newproject.title.deployment")
                : BuiltInResources.getString("newproject.title.codegen"));
        if (automaticTargetSelection) {
            Target target = fTargetSelector.getSelectedTarget();
            DynamicTargetAttribute tag = target.getNewWindowTitle();
            if (tag != null) {
                String title = target.getResourceString(tag.evaluateString(new XslInput(ProjectManager.createStaticXslInput())));
                fDialog.setTitle(title);
            }
        }
        fDialog.setName("dialog.newopen");
        setAppropriateDefaultButton();
        fDialog.pack();
        fDialog.setMinimumSize(fDialog.getSize());
        // The dialog is centred on the main desktop frame, unless the current client's component
        // is showing in a different window, in which case that window is used.
        Component dialogParent = MLDesktop.getInstance().getMainFrame();
        ProjectClient client = ProjectGUI.getInstance().getCurrentClient();
        if (client != null && client.getComponent().isShowing()) {
            Window parentComponentWindow = SwingUtilities.windowForComponent(client.getComponent());
            if (parentComponentWindow != null && !parentComponentWindow.equals(dialogParent)) {
                dialogParent = parentComponentWindow;
            }
        }

        fDialog.setLocationRelativeTo(dialogParent);
        // This calls the overridden requestFocus. Tab 0 is selected at this point, so the name
        // field gets focus.
        fTabs.requestFocus();
    }

    private void setAppropriateDefaultButton() {
        if (fTabs.getSelectedIndex() == 0) {
            fDialog.getRootPane().setDefaultButton(fNewOkButton);
        } else {
            fDialog.getRootPane().setDefaultButton(fOpenOkButton);
        }
    }

    /**
     * The frame is disposed before the project is created. The selected target's key is saved so
     * the next dialog preselects it through the lookup in the constructor.
     */
    private void doNew() {
        fDialog.setVisible(false);
        fDialog.dispose();
        sInstance = null;
        ProjectPrefs.LAST_SELECTED_TARGET_KEY.set(fTargetSelector.getSelectedTarget().getKey());
        ProjectGUI.getInstance().createAndOpen(getSelectedNewProjectFile(), fTargetSelector.getSelectedTarget());
    }

    /**
     * Unlike doNew, the project is opened before the frame is hidden and disposed.
     */
    private void doOpen(File selected) {
        ProjectGUI.getInstance().open(selected);
        fDialog.setVisible(false);
        fDialog.dispose();
        sInstance = null;
    }

    public static void invoke() {
        invoke(false);
    }

    public static void invoke(boolean openTab) {
        invoke(openTab, (String) null);
    }

    /**
     * A null target becomes a null array, which later means no filtering by plugin.
     */
    public static void invoke(boolean openTab, String target) {
        invoke(openTab, (target == null ? null : new String[] { target }));
    }

    public static void invoke(boolean openTab, String[] targetKeys) {
        invoke(openTab, targetKeys, false);
    }

    public static void invoke(boolean openTab, String target, boolean autoChoose) {
        invoke(openTab, (target == null ? null : new String[] { target }), autoChoose);
    }

    /**
     * All overloads end here. If a dialog already exists, it is just shown again, and openTab and
     * pluginKeys are ignored. The array is matched against each target's plugin key, not its
     * target key, and matching targets are removed from the list the callback received.
     */
    public static void invoke(final boolean openTab, final String[] pluginKeys, boolean autoChoose) {
        ProjectGUI.init();
        final boolean automaticTargetSelection = autoChoose;
        PluginManager.getLicensedTargetsEDT(new ParameterRunnable<List<Target>>() {
            public void run(List<Target> targets) {
                if (sInstance != null) {
                    sInstance.getDialog().setVisible(true);
                } else {
                    // Keep only targets of the requested plugins
                    if (pluginKeys != null) {
                        for (Iterator<Target> iter = targets.iterator(); iter.hasNext();) {
                            Target t = iter.next();
                            if (!Arrays.asList(pluginKeys).contains(t.getPlugin().getKey()))
                                iter.remove();
                        }
                    }
                    if (!targets.isEmpty()) {
                        sInstance = new NewOrOpenDialog(targets, automaticTargetSelection);
                        sInstance.getDialog().setVisible(true);
                        // The tab is chosen after the frame is made visible: index 1 is the Open
                        // tab and 0 is the New tab.
                        if (openTab) {
                            sInstance.getTabs().setSelectedIndex(1);
                        } else {
                            sInstance.getTabs().setSelectedIndex(0);
                        }
                    } else {
                        // The error box appears only when the plugin manager has no messages;
                        // otherwise nothing is shown here.
                        if (PluginManager.getMessages().isEmpty()) {
                            MJOptionPane.showMessageDialog(null, BuiltInResources
                                    .getString("error.noTargets"), BuiltInResources
                                    .getString("error.noTargets.title"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
    }

    private MJTabbedPane getTabs() {
        return fTabs;
    }

    private MJFrame getDialog() {
        return fDialog;
    }

    /**
     * Adds ".prj" when it is missing and resolves the name against the trimmed location. "demo"
     * becomes "demo.prj", and the check is case-sensitive, so "demo.PRJ" becomes "demo.PRJ.prj".
     */
    private File getSelectedNewProjectFile() {
        String typedName = fNameField.getText().trim();
        if (!typedName.endsWith(".prj")) {
            typedName = typedName + ".prj";
        }
        return new File(new File(fLocationField.getText().trim()), typedName);
    }

    /**
     * The superclass call sets the selection colours and borders first; then the text and icon are
     * replaced with the target's name and icon.
     */
    private static class TargetComboBoxRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            Target target = (Target) value;
            Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(target.getName());
            setIcon(target.getIcon());
            return result;
        }
    }

    /**
     * Wraps the combo box of targets. It must be constructed after fTargetsByKey is filled,
     * because it reads that map.
     */
    private class TargetSelector {
        private final MJComboBox fComboBox;

        TargetSelector() {
            fComboBox = new MJComboBox();
            fComboBox.setName("newproject.target");
            fComboBox.setRenderer(new TargetComboBoxRenderer());

            // Add only the first target for each distinct name
            Set<String> targetNames = new TreeSet<String>();
            // Names are compared after trimming, so "A " and "A" collapse into one entry, and the
            // first in key-map order wins. fTargetsByName uses the untrimmed names.
            for (Target target : fTargetsByKey.values()) {
                if (targetNames.add(target.getName().trim())) {
                    fComboBox.addItem(target);
                }
            }
        }

        public JComponent getComponent() {
            return fComboBox;
        }

        public Target getSelectedTarget() {
            return (Target) fComboBox.getSelectedItem();
        }

        public void setSelectedTarget(Target t) {
            fComboBox.setSelectedItem(t);
        }

        /**
         * Returns the combo entries, which are already deduplicated by name, not every target
         * given to the dialog. Both the plugin count in the constructor and hasDeploymentOptions
         * depend on this.
         */
        public List<Target> getTargets() {
            List<Target> targets = new ArrayList<Target>();
            for (int i = 0; i < fComboBox.getModel().getSize(); i++) {
                targets.add((Target) fComboBox.getModel().getElementAt(i));
            }
            return targets;
        }

        /**
         * JComboBox sends an item event for the deselected item and another for the selected one,
         * so the wrapped listener can run twice per change. Each call receives a ChangeEvent whose
         * source is this selector.
         */
        public void addChangeListener(final ChangeListener listener) {
            fComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent arg0) {
                    listener.stateChanged(new ChangeEvent(TargetSelector.this));
                }
            });
        }
    }

    /**
     * In simple-dialog mode, a null selection does nothing, exactly one file runs the callback,
     * and more than one throws IllegalStateException.
     */
    public static void browseForProject(Component parent, final ParameterRunnable<File> onSelected) {
        if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
            // This is used by tests that simulate the selection
            File[] selection = DeployToolTestUtils.showSimpleFileChooser();
            if (selection != null) {
                if (selection.length == 1) {
                    onSelected.run(selection[0]);
                } else {
                    throw new IllegalStateException("Only one file can be selected here");
                }
            }
        } else {
            MJFileChooserPerPlatform fileChooser = new MJFileChooserPerPlatform();
            // The chooser offers a filter for "*.prj" files and starts in the MATLAB current
            // directory.
            fileChooser.addChoosableFileFilter(new FilePatternFilter() {

                public String getDescription() {
                    return BuiltInResources.getString("filter.projectfile");
                }

                public String[] getPatterns() {
                    return new String[]{"*.prj"};
                }});
            fileChooser.setCurrentDirectory(MatlabPath.getCurrentDirectory());
            fileChooser.showOpenDialog(parent);
            // The callback runs only when the chooser was approved with a file selected.
            if (fileChooser.getState() == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
                onSelected.run(fileChooser.getSelectedFile());
            }
        }
    }

    /**
     * Returns true as soon as one combo target counts as a deployment target.
     */
    private boolean hasDeploymentOptions() {
        for (Target target : fTargetSelector.getTargets()) {
            if (PluginManager.isDeploymentTarget(target)) {
                return true;
            }
        }
        return false;
    }
}

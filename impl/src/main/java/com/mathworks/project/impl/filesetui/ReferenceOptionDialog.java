/*
 * Shows an undecorated, popup-styled dialog with one radio button for each reference mode a
 * special file supports. On OK it writes the chosen mode into the editor's file set, then adds and
 * selects the file there. The static show entry point disposes any previous instance first, and it
 * skips the dialog when the file has exactly one usable mode or none. A configuration property
 * listener turns changes to the file's key into change events on a multicast listener. The
 * registered runnables then rebuild the panel, swap the preference link and recheck the OK button,
 * all on the event dispatch thread. The chosen mode is saved in preferences under the file's key
 * and becomes the default next time.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.DialogIcon;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mlservices.MLPrefsDialogServices;
import com.mathworks.mwswing.ColorUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJHelpButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJRadioButton;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.FileReferenceMode;
import com.mathworks.project.impl.model.SpecialFile;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.services.Prefs;
import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog to select the reference mode for a special file.
 */
public final class ReferenceOptionDialog {

    /**
     * Holds the dialog most recently created by show, so that the next call can dispose it, and so
     * that the rebuild runnable can reach its window.
     */
    private static ReferenceOptionDialog sInstance;
    /**
     * Light background shared by the content panel, the button bar and the preference panel so
     * that they look like one popup; ColorUtils maps it using the look-and-feel "control" color.
     */
    private static final Color BACKGROUND_COLOR = ColorUtils.convertToCurrentColorScheme(new Color(242, 241, 246), UIManager.getColor("control"));

    private final SpecialFile fFile;
    private final Configuration fConfiguration;
    private final MJDialog fDialog;
    private final FileSetEditor fEditor;
    private final String fReferenceModePreferenceKey;
    private final String fLocationPreferencePanelName;
    /**
     * Filtered by getSupportedReferenceModes; getDefaultLinkingMode takes its first element as a
     * fallback, so the list must not be empty.
     */
    private final List<FileReferenceMode> fSupportedModes;
    private final PropertyChangeListener fConfigurationChangeListener;
    /**
     * Fan-out point for every runnable registered through runOnLocationChange; the configuration
     * listener fires it when the file's location property changes.
     */
    private final MulticastChangeListener fConfigurationChangeDelegates;

    /**
     * Not final because a location change replaces it with a freshly built panel.
     */
    private DialogPanel fPanel;

    /**
     * Shows the reference location dialog for a file, allowing the user to
     * select the referencing mode. If the referencing mode is selected, the
     * file is added into the {@link FileSetEditor} with the mode set.
     * <p>
     * If the file only supports one reference mode, that mode is selected
     * automatically.
     *
     * @param file                        the file for which the mode must be specified.
     * @param configuration               the configuration that owns the file.
     * @param editor                      the file-set editor which gives full access to the
     *                                    file-set in which the file must be added and modified. Once a referencing
     *                                    mode has been selected, the file will be automatically added to the
     *                                    provided editor and then selected.
     * @param locationPreferencePanelName the preference panel to open when the
     *                                    reference mode dialogs requires specific settings to be changed by the user
     *                                    first.
     */
    public static void show(final SpecialFile file,
                            final Configuration configuration,
                            final FileSetEditor editor,
                            final String locationPreferencePanelName) {
        // Disposing the earlier dialog also removes its configuration listener, so an old dialog
        // is not left open or reacting to changes.
        if (sInstance != null) {
            sInstance.dispose();
        }
        final File specialFileLocation = configuration.getSpecialFileLocation(file);
        final List<FileReferenceMode> modes = getSupportedReferenceModes(file, specialFileLocation, locationPreferencePanelName);
        // With a single usable mode the choice is applied at once without a dialog; with an empty
        // list nothing happens at all.
        if (modes.size() == 1) {
            editor.getFileSet().setReferenceMode(specialFileLocation, modes.get(0));
            editor.addAndSelect(new File[]{specialFileLocation}, true);
        } else if (!modes.isEmpty()) {
            sInstance = new ReferenceOptionDialog(
                file, configuration, editor, locationPreferencePanelName);
            sInstance.show();
        }
    }

    private ReferenceOptionDialog(final SpecialFile file,
                                  final Configuration configuration,
                                  final FileSetEditor editor,
                                  final String locationPreferencePanelName) {
        fFile = file;
        fConfiguration = configuration;
        fEditor = editor;
        // Preference key is unique to each file, e.g. a file key "main" gives
        // "DeployToolPrefsDefaultReferenceMode.main".
        fReferenceModePreferenceKey = "DeployToolPrefsDefaultReferenceMode." + fFile.getKey();
        fLocationPreferencePanelName = locationPreferencePanelName;
        fConfigurationChangeDelegates = new MulticastChangeListener();

        // catch file location changes
        fConfigurationChangeListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent e) {
                // Only the property whose name equals the file's key counts as a location change;
                // other configuration properties are ignored.
                if (e.getPropertyName().equals(fFile.getKey())) {
                    fConfigurationChangeDelegates.stateChanged(new ChangeEvent(this));
                }
            }
        };

        // find supported linking types
        fSupportedModes = getSupportedReferenceModes(
            file, configuration.getSpecialFileLocation(file), locationPreferencePanelName);

        // create dialog
        final Window parent = SwingUtilities.windowForComponent(fEditor.getComponent());
        // MJDialog needs an owner typed as either Frame or Dialog, so the editor's window is cast
        // to whichever it is.
        if (parent instanceof Frame) {
            fDialog = new MJDialog((Frame) parent);
        } else {
            fDialog = new MJDialog((Dialog) parent);
        }
        fDialog.setUndecorated(true);
        fDialog.setName("ReferenceOptionDialog");

        // create dialog panel
        fPanel = new DialogPanel();
        fDialog.setContentPane(fPanel.getComponent());

        // react if file location changes so we can rebuild the panel
        runOnLocationChange(new Runnable() {
            public void run() {
                final FileReferenceMode mode = fPanel.getSelectedMode();
                // Building a DialogPanel also installs a new OK button as the root pane's default
                // button, which the focus call below depends on.
                fPanel = new DialogPanel();
                fPanel.setSelectedMode(mode);
                fDialog.setContentPane(fPanel.getComponent());
                fDialog.pack();
                WindowUtils.ensureOnScreen(sInstance.fDialog);
                fDialog.getRootPane().getDefaultButton().requestFocus();

                // force repaint
                fDialog.repaint();
            }
        });

        fDialog.pack();
        // Registered last so events only arrive once the panel exists; dispose removes it again.
        fConfiguration.addPropertyChangeListener(fConfigurationChangeListener);
    }

    /** Panel that drives the radio buttons to select the reference mode. */
    private class DialogPanel {

        private final MJPanel iPanel = new MJPanel();
        private final Map<FileReferenceMode,MJRadioButton> iButtons;

        /**
         * Builds the prompt label, a radio button for each supported mode, the OK/Cancel(/Help)
         * bar and the preference link panel, then lays them out in a single-column FormLayout.
         */
        DialogPanel() {
            // create an empty panel with an empty-border that looks like a popup
            iPanel.setBackground(BACKGROUND_COLOR);
            iPanel.setBorder(new MJPopupMenu().getBorder());

            // create panel label
            final MJLabel label = new MJLabel(MessageFormat.format(
                BuiltInResources.getString("referencedialog.prompt"),
                fFile.getName()));

            // add all linkage options as radio buttons
            iButtons = new LinkedHashMap<FileReferenceMode,MJRadioButton>();
            final ButtonGroup linkButtonGroup = new ButtonGroup();
            // Computed once per panel build, so a rebuilt panel starts from the stored preference
            // until setSelectedMode restores the previous choice.
            final FileReferenceMode defaultMode = getDefaultLinkingMode();
            final File currentLocation = fConfiguration.getSpecialFileLocation(fFile);
            for (final FileReferenceMode mode : fSupportedModes) {
                final MJRadioButton button = new MJRadioButton(mode.getOptionText(fFile.getName(), currentLocation));
                button.setName("option." + mode.toString());
                button.setOpaque(false);
                // The ButtonGroup keeps the selection exclusive, so selecting the default leaves
                // exactly one button selected.
                if (mode == defaultMode) {
                    button.setSelected(true);
                }
                iButtons.put(mode, button);
                linkButtonGroup.add(button);
            }

            // create buttons for the bottom row
            final JPanel buttonPanel = createOkCancelButtons(
                iButtons,
                fConfiguration.getTarget().getHelpMapPath(),
                fFile.getHelpTopicKey());
            buttonPanel.setBackground(BACKGROUND_COLOR);

            // create the preference panel
            final JComponent preferencePanel = createPreferenceLinkPanel(iButtons);
            preferencePanel.setBackground(BACKGROUND_COLOR);

            // build grid using a form layout
            final StringBuilder rowSpecs = new StringBuilder();
            // With two modes and a preference panel name the spec is "3dlu, p, 3dlu, p, 3dlu, p,
            // 8dlu,  p, 8dlu,  p, 3dlu ". That puts the label in row 2, the buttons in rows 4 and
            // 6, the preference link in row 8 and the button bar in row 10.
            rowSpecs.append("3dlu, p, 3dlu, "); // padding row and label row
            for (int i = 0; i < iButtons.size(); i++) {
                if (i < iButtons.size() - 1) {
                    rowSpecs.append("p, 3dlu, "); // add radio buttons
                } else {
                    rowSpecs.append("p, 8dlu, "); // add spacing after last button
                }
            }
            // The preference panel is always built, but it gets a row and is added only when a
            // preference panel name exists.
            if (fLocationPreferencePanelName != null) {
                rowSpecs.append(" p, 8dlu, "); // add preference panel if available
            }
            rowSpecs.append(" p, 3dlu "); // add button panel
            iPanel.setLayout(new FormLayout("3dlu, p, 3dlu", rowSpecs.toString()));

            // add components
            final CellConstraints cc = new CellConstraints();
            iPanel.add(label, cc.xy(2, 2));
            // Rows advance by two, skipping each gap row; this must match the row spec built
            // above, or components would land in spacing rows.
            int row = 4;
            for (final MJRadioButton button : iButtons.values()) {
                iPanel.add(button, cc.xy(2, row));
                row += 2;
            }
            if (fLocationPreferencePanelName != null) {
                iPanel.add(preferencePanel, cc.xy(2, row));
                row += 2;
            }
            iPanel.add(buttonPanel, cc.xy(2, row));
        }

        /** Gets the currently visible component. */
        JComponent getComponent() {
            return iPanel;
        }

        /** Gets the mode which is provided in this dialog. */
        FileReferenceMode getSelectedMode() {
            // Returns null when no radio button is selected.
            return getSelectedKey(iButtons);
        }

        /** Sets a new mode which is provided in this dialog. */
        void setSelectedMode(final FileReferenceMode mode) {
            final MJRadioButton button = iButtons.get(mode);
            // A mode with no button in this panel is ignored, and the default selection stays in
            // place.
            if (button != null) {
                button.setSelected(true);
            }
        }

    }

    /**
     * Places the dialog's top-left corner at the editor component's top-left corner on screen. It
     * packs and shows the dialog, moves it back on screen if it overflows, then focuses OK.
     */
    private void show() {
        final Point editorLocation = new Point(0, 0);
        SwingUtilities.convertPointToScreen(editorLocation, fEditor.getComponent());
        fDialog.setLocation(editorLocation);
        fDialog.pack();
        fDialog.show();
        WindowUtils.ensureOnScreen(fDialog);
        fDialog.getRootPane().getDefaultButton().requestFocus();
    }

    /**
     * Removing the configuration listener stops location changes from rebuilding a dialog that is
     * no longer shown.
     */
    private void dispose() {
        fConfiguration.removePropertyChangeListener(fConfigurationChangeListener);
        fDialog.setVisible(false);
        fDialog.dispose();
    }

    /**
     * Reads the stored mode name and parses it with valueOf, falling back to DIRECT when the name
     * is missing or not a valid constant. If that mode is not supported, the first supported mode
     * is used. For example, a stored "BOGUS" gives DIRECT, and if DIRECT is filtered out,
     * fSupportedModes.get(0).
     */
    private FileReferenceMode getDefaultLinkingMode() {
        final String prefPath = Prefs.getStringPref(
            fReferenceModePreferenceKey, FileReferenceMode.DIRECT.toString());
        FileReferenceMode defaultMode = FileReferenceMode.DIRECT;
        try {
            defaultMode = FileReferenceMode.valueOf(prefPath);
        } catch (final Exception ignore) {
            // fall through
        }
        if (!fSupportedModes.contains(defaultMode)) {
            defaultMode = fSupportedModes.get(0);
        }
        return defaultMode;
    }

    /**
     * Stores the selected mode's enum name, which getDefaultLinkingMode parses back with valueOf.
     */
    private void saveDefaultLinkingMode(final Map<FileReferenceMode,? extends JToggleButton> buttons) {
        final FileReferenceMode mode = getSelectedKey(buttons);
        Prefs.setStringPref(fReferenceModePreferenceKey, mode.toString());
    }

    /**
     * Shows either a plain preferences link or an error icon plus a "change required" link. Which
     * one depends on whether the selected mode is portable at the file's current location. Both
     * links open the named preference panel.
     */
    private JComponent createPreferenceLinkPanel(
        final Map<FileReferenceMode,? extends JToggleButton> buttons) {

        // create hyperlink label
        final HyperlinkTextLabel.HyperlinkHandler handler = new HyperlinkTextLabel.HyperlinkHandler() {
            public void processHyperlink(final String description) {
                MLPrefsDialogServices.showPrefsDialog(fLocationPreferencePanelName);
            }
        };

        // text that appears if no preference is required
        final HyperlinkTextLabel defaultLink = new HyperlinkTextLabel(
            MessageFormat.format(BuiltInResources.getString("referencedialog.preference.link"), fFile.getName()),
            handler);
        defaultLink.getComponent().setName("link.preferences");

        // text that appears if a preference value must be changed
        final HyperlinkTextLabel changeRequiredLink = new HyperlinkTextLabel(
            MessageFormat.format(BuiltInResources.getString("referencedialog.preference.link.change.required"), fFile.getName()),
            handler);
        changeRequiredLink.getComponent().setName("link.preferences");

        // error icon displayed when a preference must be changed
        final MJLabel changeRequiredIcon = new MJLabel(DialogIcon.ERROR_12x12.getIcon());

        // create panel instance that logic can push different components into
        final MJPanel panel = new MJPanel();

        // create logic that render component relevant for the selected button
        final Runnable runnable = new Runnable() {
            public void run() {
                final FileReferenceMode mode = getSelectedKey(buttons);
                if (mode != null) {
                    // The old link is removed before the new one is added, so repeated runs never
                    // stack components.
                    panel.removeAll();
                    panel.revalidate();
                    panel.repaint();
                    final CellConstraints cc = new CellConstraints();
                    final File currentLocation = fConfiguration.getSpecialFileLocation(fFile);
                    // Location is read fresh on each run, because it can change while the dialog
                    // is open.
                    if (!mode.isLocationPortable(currentLocation)) {
                        // change the preference if current mode is not portable
                        panel.setLayout(new FormLayout("fill:d, 3dlu, fill:d", "p"));
                        panel.add(changeRequiredIcon, cc.xy(1, 1));
                        panel.add(changeRequiredLink.getComponent(), cc.xy(3, 1));
                    } else {
                        // show simple info text
                        panel.setLayout(new FormLayout("fill:d", "p"));
                        panel.add(defaultLink.getComponent(), cc.xy(1, 1));
                    }
                    panel.revalidate();
                    panel.repaint();
                    // The link texts differ in size, so the dialog is repacked to fit the new
                    // content.
                    fDialog.pack();
                }
            }
        };
        // Run once immediately so the panel has content before it is added to the layout. It then
        // runs again on every toggle and every location change.
        runnable.run();
        runOnChange(buttons.values(), runnable);
        runOnLocationChange(runnable);
        return panel;
    }

    /**
     * OK reads the location at click time and sets the mode for that file. It adds and selects the
     * file in the editor, saves the mode as the next default and closes the dialog. Cancel only
     * closes it.
     */
    private JPanel createOkCancelButtons(
        final Map<FileReferenceMode,? extends JToggleButton> options,
        final String relativeHelpMapPath,
        final String helpTopicKey) {

        // create OK button
        final MJButton okButton = new MJButton(BuiltInResources.getString("button.ok"));
        okButton.setName("button.ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final File currentLocation = fConfiguration.getSpecialFileLocation(fFile);
                final FileReferenceMode mode = getSelectedKey(options);
                fEditor.getFileSet().setReferenceMode(currentLocation, mode);
                fEditor.addAndSelect(new File[]{currentLocation}, true);
                saveDefaultLinkingMode(options);
                dispose();
            }
        });

        // create cancel button
        final MJButton cancelButton = new MJButton(BuiltInResources.getString("button.cancel"));
        cancelButton.setName("button.cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });

        // create actual "button panel"
        final JPanel buttonPanel;
        // A help button appears only when both a help map path and a topic key exist; on Macintosh
        // the bar puts Help first and OK last.
        if (relativeHelpMapPath != null && helpTopicKey != null) {
            // create help button
            final MJButton helpButton = new MJHelpButton();
            helpButton.setName("button.help");
            helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final String helpMapPath = PluginManager.resolveHelpMapPath(relativeHelpMapPath);
                    MLHelpServices.cshDisplayTopic(fDialog, helpMapPath, helpTopicKey);
                }
            });

            // add button to layout if available
            if (PlatformInfo.isMacintosh()) {
                buttonPanel = ButtonBarFactory.buildHelpBar(helpButton, cancelButton, okButton);
            } else {
                buttonPanel = ButtonBarFactory.buildOKCancelHelpBar(okButton, cancelButton, helpButton);
            }
        } else {
            buttonPanel = ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
        }

        // create runnable that updates OK button state
        final Runnable runnable = new Runnable() {
            public void run() {
                final FileReferenceMode mode = getSelectedKey(options);
                if (mode != null) {
                    final File currentLocation = fConfiguration.getSpecialFileLocation(fFile);
                    okButton.setEnabled(mode.isLocationPortable(currentLocation));
                }
            }
        };
        runnable.run();
        runOnChange(options.values(), runnable);
        runOnLocationChange(runnable);
        // Making OK the default button lets Enter confirm, and show and the rebuild runnable rely
        // on it for focus.
        fDialog.getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }

    /**
     * Given a preference panel name, every mode the file supports is kept. Otherwise only modes
     * portable at the location are kept. For example, with no panel name and just one portable
     * mode, show applies that mode directly.
     */
    private static List<FileReferenceMode> getSupportedReferenceModes(
        final SpecialFile file,
        final File location,
        final String locationPreferencePanelName) {
        final List<FileReferenceMode> supported = new ArrayList();
        for (final FileReferenceMode mode : file.getSupportedReferenceModes()) {
            if (locationPreferencePanelName != null || mode.isLocationPortable(location)) {
                supported.add(mode);
            }
        }
        return supported;
    }

    /**
     * Each runnable is wrapped so it runs through MJUtilities.runOnEventDispatchThread whenever
     * the configuration listener reports a location change.
     */
    private void runOnLocationChange(final Runnable code) {
        fConfigurationChangeDelegates.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                MJUtilities.runOnEventDispatchThread(code);
            }
        });
    }

    /**
     * Item events fire on both selection and deselection, so switching buttons runs the code
     * twice; each run reads the current selection, so the final state is correct.
     */
    private static void runOnChange(final Collection<? extends JToggleButton> toggleButtons,
                                    final Runnable code) {
        for (final JToggleButton toggleButton : toggleButtons) {
            toggleButton.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    code.run();
                }
            });
        }
    }

    /**
     * Returns the key of the first selected button in the map's iteration order (insertion order
     * for the LinkedHashMap used here), or null when none is selected.
     */
    private static <K,V extends JToggleButton> K getSelectedKey(final Map<K,V> buttons) {
        for (final Map.Entry<K,V> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

}

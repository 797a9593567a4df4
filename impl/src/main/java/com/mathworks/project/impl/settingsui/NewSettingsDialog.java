/*
 * Builds and runs a settings window for one project, with a navigation bar of pages and a
 * searchable table of all visible settings. Each visible, unsuppressed param set with an icon gets
 * its own ParamSetPanel page, and the "settings.all" page holds a PropertyTable over every visible
 * param set. A static map keeps at most one dialog per project, and invoke reuses it; focus events
 * track the focused dialog so invokeAndSelect can steer it. Configuration property changes either
 * resize the frame (autoResizeDialog) or add and remove pages in place (updateNavigationBar), and
 * the window listener's teardown disposes panels, unregisters listeners and runs close callbacks.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.Matlab;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mlservices.MatlabDesktopServices;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJHelpButton;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.settingsui.table.NameColumn;
import com.mathworks.project.impl.settingsui.table.SettingsTableUtils;
import com.mathworks.project.impl.settingsui.table.ValueColumn;
import com.mathworks.project.impl.table.AbstractPropertyTableColumn;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.util.Converter;
import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.SearchTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implement a dialog view of the Project Settings for one project. This is similar to a preferences dialog and allows multiple settings dialogs
 * to be open at the same time.
 * <p/>
 * To invoke this:<br>
 * {@link #invoke()}
 */
public final class NewSettingsDialog
{
    /**
     * One dialog per project, keyed by the Project object; the window teardown and close(Project)
     * remove entries, so a later invoke for that project builds a fresh dialog.
     */
    private static Map<Project, NewSettingsDialog> sOpenDialogs = new HashMap<Project, NewSettingsDialog>();
    /**
     * The most recently focused settings dialog, or null when none has focus; invokeAndSelect does
     * nothing while this is null.
     */
    private static NewSettingsDialog sActiveDialog;

    /**
     * Maps each page component to its param set, so select can set fCurrentParamSet; the
     * all-settings table panel is never put here, so selecting it leaves fCurrentParamSet null.
     * updateNavigationBar also uses key presence to tell whether a page is already on the
     * navigation bar.
     */
    private final Map<Component, ParamSet> fComponentParamSets;
    private final NavigationBar fNavigationBar;
    private final MainArea fMainArea;
    private final MulticastChangeListener fChangeListeners;
    private final MJFrame fFrame;
    private final Project fProject;
    private final Configuration fConfiguration;
    private final JPanel fButtons;
    private final List<Runnable> fCloseCallbacks;

    private final MJButton fHelpButton;
    private final ProjectComponent fExtraPanel;
    /**
     * Panels for the param sets that have icons, in navigation order; updateNavigationBar inserts
     * new panels by position, and teardown disposes every entry.
     */
    private final List<ParamSetPanel> fPanels;

    private final PropertyChangeListener fPropertyChangeListener;

    /**
     * Param set keys that never get a page or table rows, however visible the configuration says
     * they are.
     */
    private final Set<String> fSuppressedParamSets;

    /**
     * Replaced by updateAllSettings whenever param set visibility changes, so it is not final;
     * code that holds the old instance will see a disposed table.
     */
    private PropertyTable<Param> fAllSettingsTable;
    private final SearchTextField fSearchTextField;
    private final SearchTextField.Listener fSearchListener;

    private Component fSelectedComponent;
    private ParamSet fCurrentParamSet;
    /**
     * Set at the start of teardown so the windowClosed fallback runs cleanup at most once.
     */
    private boolean fDisposed;

    private final WindowFocusListener fFocusListener;
    private MJPanel fTablePanel;
    /**
     * Largest preferred size among the icon pages, excluding the all-settings panel;
     * autoResizeDialog uses it, and updateNavigationBar resets and recomputes it.
     */
    private int fMaxPreferredWidth;
    private int fMaxPreferredHeight;

    private static final Color MAC_BACKGROUND_COLOR = new Color(237, 237, 237);

    /**
     * Invokes a settings dialog for the current project of the current ProjectGUI.
     *
     * @return the NewSettingsDialog
     */
    public static NewSettingsDialog invoke()
    {
        // Uses the project ProjectGUI reports as current as the registry key for invoke(Project).
        return invoke(ProjectGUI.getInstance().getCurrentProject());
    }

    /**
     * Invoke a settings dialog for the given project.
     *
     * @param aProject the project
     * @return the NewSettingsDialog
     */
    public static NewSettingsDialog invoke(Project aProject)
    {
        // A second call for the same project only shows the existing window again, with no
        // rebuild.
        NewSettingsDialog dialog = sOpenDialogs.get(aProject);
        if (dialog == null)
        {
            // A main project dialog has no extra bottom panel and suppresses no param sets.
            dialog = new NewSettingsDialog(aProject, null, null);
            sOpenDialogs.put(aProject, dialog);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Selects a particular settings panel in the active settings dialog.  This is a no-op if there is no active settings dialog.
     *
     * @param settingKey the key of the desired settings panel
     */
    public static void invokeAndSelect(final String settingKey)
    {
        // Runs on the event dispatch thread, where the focus listeners also write sActiveDialog.
        // It never opens a dialog; with no focused dialog the key is dropped.
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (sActiveDialog != null)
                {
                    sActiveDialog.fNavigationBar.select(settingKey);
                }
            }
        });
    }

    /**
     * Invoke a settings dialog that is not the project's main window.
     *
     * @param project       The project to configure
     * @param suppressedParamSetKeys list of setting keys that should not be displayed
     * @param customPanelClassName - the fully-qualified name - of a custom component to be attached at the bottom of the dialog. The class must
     *                      have a one-argument constructor that accepts a Configuration
     * @return the NewSettingsDialog
     */
    public static NewSettingsDialog invokeTemporaryProject(final Project project, String[] suppressedParamSetKeys,
                                                           final String customPanelClassName, final String matlabDestroyFunction,
                                                           final Object... matlabDestroyFunctionArguments)
    {
        // When this project already has an open dialog, the suppressed keys, custom panel and
        // destroy function passed here are ignored and the existing window is just shown.
        NewSettingsDialog dialog = sOpenDialogs.get(project);
        if (dialog == null)
        {
            ProjectComponent customPanel = null;
            // A null or empty class name means no extra panel. Otherwise the class needs a public
            // constructor taking a Configuration, and its instance must be a ProjectComponent.
            if (customPanelClassName != null && customPanelClassName.length() > 0)
            {
                try
                {
                    Class<?> panelClass = Class.forName(customPanelClassName);
                    Constructor<?> constructor = panelClass.getConstructor(Configuration.class);
                    customPanel = (ProjectComponent) constructor.newInstance(project.getConfiguration());
                }
                catch (Exception e)
                {
                    // Any reflection failure aborts the call as an unchecked exception, including
                    // a missing class or constructor and a cast failure. In that case no dialog is
                    // created or registered.
                    throw new IllegalStateException(e);
                }
            }

            dialog = new NewSettingsDialog(project, customPanel, suppressedParamSetKeys);
            // When the window is torn down, matlabDestroyFunction runs with the given arguments
            // through fevalConsoleOutput on a new Matlab object.
            if (matlabDestroyFunction != null)
            {
                dialog.addCloseCallback(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Matlab matlab = new Matlab();
                        matlab.fevalConsoleOutput(matlabDestroyFunction, matlabDestroyFunctionArguments);
                    }
                });
            }

            // If the target defines a project window title, the configuration's project window
            // title replaces the default settings title set in the constructor.
            if (project.getConfiguration().getTarget().getProjectWindowTitle() != null)
            {
                final String title = project.getConfiguration().getProjectWindowTitle();
                dialog.fFrame.setTitle(title);
            }
        }
        dialog.show();
        return dialog;
    }


    /**
     * The order of construction matters. fMainArea must exist before integrateExtraPanel.
     * fNavigationBar and fSearchTextField must exist before buildNavigationBar, which fills them
     * and creates fAllSettingsTable. fButtons must exist before autoResizeDialog reads its size.
     */
    private NewSettingsDialog(final Project project, ProjectComponent extraPanel, String[] suppressedParamSetKeys)
    {
        fProject = project;
        fExtraPanel = extraPanel;

        fPanels = new ArrayList<ParamSetPanel>();
        fChangeListeners = new MulticastChangeListener();

        fMainArea = new MainArea();
        fCloseCallbacks = new LinkedList<Runnable>();

        fSuppressedParamSets = new HashSet<String>();
        if (suppressedParamSetKeys != null)
        {
            // The keys are copied into a set, so duplicate keys are harmless and a null array
            // means nothing is suppressed.
            fSuppressedParamSets.addAll(Arrays.asList(suppressedParamSetKeys));
        }

        if (PlatformInfo.isMacintosh())
        {
            fMainArea.setBackground(MAC_BACKGROUND_COLOR);
            fMainArea.setOpaque(true);
        }

        fComponentParamSets = new HashMap<Component, ParamSet>();

        // Listens on the configuration. The two "@settings-dialog-..." properties only trigger a
        // resize, since autoResizeDialog rereads the configured width and height, while visibility
        // changes rebuild pages incrementally.
        fPropertyChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent aEvent)
            {
                if (        aEvent.getPropertyName().equals("@settings-dialog-height")
                         || aEvent.getPropertyName().equals("@settings-dialog-width"))
                {
                    autoResizeDialog();
                }
                else if (Configuration.isParamSetVisibilityChange(aEvent))
                {
                    updateNavigationBar();
                }
            }
        };

        // Whichever dialog gained focus last becomes active. Losing focus clears the field only if
        // it still points to this dialog, so another dialog's claim is not wiped.
        fFocusListener = new WindowFocusListener()
        {
            @Override
            public void windowGainedFocus(WindowEvent aWindowEvent)
            {
                sActiveDialog = NewSettingsDialog.this;
            }

            @Override
            public void windowLostFocus(WindowEvent aWindowEvent)
            {
                if (sActiveDialog == NewSettingsDialog.this)
                {
                    sActiveDialog = null;
                }
            }
        };

        fFrame = new MJFrame();
        fFrame.setName("settings.dialog");
        fFrame.setTitle(BuiltInResources.getString("projectsettings.title"));
        fFrame.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
        fFrame.addWindowFocusListener(fFocusListener);

        fConfiguration = fProject.getConfiguration();

        // Called when the user picks a page. Any edit in progress in the all-settings table is
        // stopped first, with the platform flag passed through, and then the page is swapped in by
        // select.
        fNavigationBar = new NavigationBar(new ParameterRunnable<Component>()
                        {
                            @Override
                            public void run(Component aC)
                            {
                                if (fAllSettingsTable != null)
                                {
                                    fAllSettingsTable.stopEditing(PlatformInfo.isMacintosh());
                                }
                                select(aC);
                            }
                        }
                );

        fSearchTextField = new SearchTextField("");
        fSearchTextField.getComponent().setName("settings.search.field");
        fSearchTextField.setPromptText(BuiltInResources.getString("settings.search.prompt"));
        // This must run before the search listener and close button are used, because both
        // dereference fAllSettingsTable without a null check.
        buildNavigationBar();
        // Only searchTextChanged acts: it filters the current all-settings table as the text
        // changes, and it reads the field at call time, so it follows the table that
        // updateAllSettings replaced.
        fSearchListener = new SearchTextField.Listener()
        {
            public void searchTextChanged(String searchText)
            {
                fAllSettingsTable.stopEditing(PlatformInfo.isMacintosh());
                fAllSettingsTable.setSearchText(searchText);
                fAllSettingsTable.getComponent().revalidate();
                fAllSettingsTable.getComponent().repaint();
            }

            public void search(String searchText) {}
            public void searchCleared() {}
        };
        fSearchTextField.addSearchTextFieldListener(fSearchListener);

        MJButton closeButton = new MJButton(BuiltInResources.getString("button.close"));
        closeButton.setName("settings.close");
        // Ends any table edit without the platform flag, then closes; close leads to the full
        // teardown through the window listener.
        closeButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent aActionEvent)
                    {
                        fAllSettingsTable.stopEditing(false);
                        close();
                    }
                });

        fHelpButton = new MJHelpButton();
        fHelpButton.setName("settings.help");
        fHelpButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent aActionEvent)
                    {
                        Target target = fConfiguration.getTarget();
                        String mapFile = PluginManager.resolveHelpMapPath(target.getHelpMapPath());

                        // Get the help topic for the current param set.
                        // If none is specified (null), but the target
                        // specifies a help key generator class, then use that.
                        String topicKey = null;
                        // The topic comes from the selected page's help topic key, evaluated by
                        // the configuration. On the all-settings page fCurrentParamSet is null, so
                        // this step is skipped.
                        if (fCurrentParamSet != null)
                        {
                            topicKey = fConfiguration.evaluateString(fCurrentParamSet.getHelpTopicKey());
                        }
                        // The target's generator class is a fallback used only when no topic was
                        // found. A new generator instance is built by reflection on each click and
                        // receives the current param set, which may be null. Any failure is
                        // rethrown unchecked.
                        if (topicKey == null && target.getSettingsHelpKeyGeneratorClassName() != null)
                        {
                            try
                            {
                                Class<?> helpKeyGenClass =
                                        Class.forName(target.getSettingsHelpKeyGeneratorClassName());
                                Constructor<?> constructor = helpKeyGenClass.getConstructor(Configuration.class);

                                @SuppressWarnings("unchecked")
                                Converter<ParamSet, String> generator =
                                        (Converter<ParamSet, String>) constructor.newInstance(fConfiguration);
                                topicKey = generator.convert(fCurrentParamSet);
                            }
                            catch (Exception e)
                            {
                                throw new IllegalStateException(e);
                            }
                        }

                        MLHelpServices.cshDisplayTopic(fFrame, mapFile, topicKey);
                    }
                });

        // On the Mac the bar holds only the help button, styled through the "JButton.buttonType"
        // client property. Elsewhere a standard close/help bar is built from both buttons.
        if (PlatformInfo.isMacintosh())
        {
            fHelpButton.putClientProperty("JButton.buttonType", "help");
            fButtons = new MJPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            fButtons.setBackground(MAC_BACKGROUND_COLOR);
            fButtons.setOpaque(true);
            fButtons.add(fHelpButton);
        }
        else
        {
            fButtons = ButtonBarFactory.buildCloseHelpBar(closeButton, fHelpButton);
        }

        // Build the overall layout.
        if (PlatformInfo.isMacintosh())
        {
            fFrame.add(fNavigationBar.getComponent(), BorderLayout.NORTH);
            fFrame.add(integrateExtraPanel(fMainArea, fExtraPanel), BorderLayout.CENTER);
            fFrame.add(fButtons, BorderLayout.SOUTH);
        }
        else
        {
            CellConstraints cc = new CellConstraints();
            // Columns are a 3dlu margin, a growing content column and a 3dlu margin. Rows are the
            // navigation bar at preferred height, the growing main area, a gap, the buttons and a
            // final gap. The bar and main area span all three columns, while the buttons sit in
            // the middle one.
            fFrame.setLayout(new FormLayout("3dlu, fill:d:grow, 3dlu", "fill:p, fill:d:grow, 3dlu, fill:d, 3dlu"));
            fFrame.add(fNavigationBar.getComponent(), cc.xyw(1, 1, 3));
            fFrame.add(integrateExtraPanel(fMainArea, fExtraPanel), cc.xyw(1, 2, 3));
            fFrame.add(fButtons, cc.xy(2, 4));
        }

        // All cleanup lives here, so every path that disposes the frame, including close(), ends
        // in this teardown.
        fFrame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent aWindowEvent)
            {
                // Set first, because the fFrame.dispose at the end fires windowClosed, which must
                // not run the teardown a second time.
                fDisposed = true;
                sOpenDialogs.remove(fProject);
                fFrame.removeWindowFocusListener(fFocusListener);

                // Unregister and clean up all the components in the dialog.
                for (Iterator i = fPanels.iterator(); i.hasNext();)
                {
                    ParamSetPanel paramSetPanel = (ParamSetPanel) i.next();
                    paramSetPanel.dispose();
                }
                // Each panel is disposed before the list is cleared, so no later update finds a
                // disposed panel through findOrCreatePanel.
                fPanels.clear();

                if (fExtraPanel != null)
                {
                    fExtraPanel.dispose();
                }
                fNavigationBar.dispose();
                fComponentParamSets.clear();
                fConfiguration.removePropertyChangeListener(fPropertyChangeListener);

                // The table is disposed only after the configuration listener is removed above, so
                // no visibility change can rebuild it after this point.
                fAllSettingsTable.dispose();

                // Callbacks run once, in the order they were added, and are then dropped.
                for (Iterator i = fCloseCallbacks.iterator(); i.hasNext(); )
                {
                    Runnable cleanup = (Runnable) i.next();
                    cleanup.run();
                }
                fCloseCallbacks.clear();

                fSearchTextField.removeSearchTextFieldListener(fSearchListener);

                // If focus is inside a spinner's text editor, the typed value is committed before
                // the frame goes away so it reaches the spinner. An unparseable value is discarded
                // silently.
                Component focusOwner = fFrame.getFocusOwner();
                if (focusOwner != null && focusOwner instanceof JFormattedTextField &&
                    focusOwner.getParent() != null && focusOwner.getParent() instanceof JSpinner.DefaultEditor)
                {
                    // Focus is in a spinner editor, commit the edit so it isn't lost
                    try
                    {
                        ((JSpinner.DefaultEditor) focusOwner.getParent()).commitEdit();
                    }
                    catch (ParseException pe)
                    {
                        // Can't commit change, so cannot preserve it
                    }
                }

                if (sActiveDialog == NewSettingsDialog.this)
                {
                    sActiveDialog = null;
                }
                fSelectedComponent = null;
                // Disposing here fires windowClosed, which returns at once because fDisposed is
                // already true.
                fFrame.dispose();
            }

            // Run the cleanup if the frame was closed without a windowClosing event.
            public void windowClosed(WindowEvent aWindowEvent)
            {
                // Handles disposal without a closing event, such as close() calling fFrame.dispose
                // directly, by running the same teardown.
                if (!fDisposed)
                {
                    windowClosing(aWindowEvent);
                }
            }

            // The whole frame is repainted on activation and deactivation so its look follows the
            // window's focus state.
            public void windowActivated(WindowEvent aWindowEvent)
            {
                fFrame.repaint();
            }

            public void windowDeactivated(WindowEvent aWindowEvent)
            {
                fFrame.repaint();
            }
        });

        // Registered only after the UI exists, because a change event calls autoResizeDialog or
        // updateNavigationBar, which touch the built components; the teardown removes it again.
        fConfiguration.addPropertyChangeListener(fPropertyChangeListener);

        // Sizes the frame from the pages built by buildNavigationBar before it is centered and
        // shown, which also fixes its minimum size.
        autoResizeDialog();

        // Center it on the desktop's main frame.
        fFrame.setLocationRelativeTo(MatlabDesktopServices.getDesktop().getMainFrame());
        fFrame.setVisible(true);
    }

    /**
     * The focus listener is removed at once so this dialog cannot become sActiveDialog again; the
     * rest of the cleanup happens in windowClosed.
     */
    public void close()
    {
        fFrame.removeWindowFocusListener(fFocusListener);
        fFrame.dispose();
    }

    public static void close(Project aProject)
    {
        NewSettingsDialog dialog = sOpenDialogs.get(aProject);
        if (dialog != null)
        {
            dialog.close();
            // The registry entry is removed here directly. The teardown's later remove of the same
            // key has no effect on a HashMap.
            sOpenDialogs.remove(aProject);
        }
    }

    public void show()
    {
        // Called on every invoke, including reuse of an already open dialog, to make the frame
        // visible and bring it forward.
        fFrame.show();
    }

    /**
     * With no extra panel the main area is used as is. Otherwise a three-row grid stacks the main
     * area, which takes all extra height, a one-pixel separator line and the extra panel at its
     * preferred height.
     */
    private static Component integrateExtraPanel(Component mainArea, ProjectComponent extraPanel)
    {
        Component toReturn;
        if (extraPanel == null)
        {
            toReturn = mainArea;
        }
        else
        {
            MJPanel mainPanel = new MJPanel(new GridBagLayout());

            if (PlatformInfo.isMacintosh())
            {
                mainPanel.setBackground(MAC_BACKGROUND_COLOR);
                mainPanel.setOpaque(true);
            }

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(3, 0, 3, 0);
            // GridBagLayout stores a copy of the constraints on add, including its Insets, so the
            // same object can be changed for the later rows without affecting this one.
            mainPanel.add(mainArea, constraints);

            constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // The preferred size of 1x1 makes a one-pixel-high rule, and HORIZONTAL fill stretches
            // it across the full width.
            MJPanel separator = new MJPanel()
            {
                public Dimension getPreferredSize()
                {
                    return new Dimension(1, 1);
                }
            };
            separator.setBackground(PlatformInfo.isMacintosh() ? Color.BLACK : Color.GRAY);
            separator.setOpaque(true);
            constraints.gridy++;
            mainPanel.add(separator, constraints);
            constraints.gridy++;
            // The extra panel keeps the 3-pixel top inset but gets a 9-pixel bottom margin.
            constraints.insets.bottom = 9;
            mainPanel.add(extraPanel.getComponent(), constraints);

            toReturn = mainPanel;
        }
        return toReturn;
    }

    /**
     * Shows one page in the main area. Both the table panel and an icon page can be passed; for
     * the table panel the lookup yields a null fCurrentParamSet, which the help button handles.
     */
    private void select(Component componentToSelect)
    {
        Component oldSelected = fSelectedComponent;

        fCurrentParamSet = fComponentParamSets.get(componentToSelect);
        fSelectedComponent = componentToSelect;

        // Listeners are notified after fSelectedComponent is updated, so
        // MainArea.getSelectedComponent already reports the new page. This happens before the
        // component swap is laid out.
        fChangeListeners.stateChanged(new ChangeEvent(this));

        // The previous page is removed before the new one is added to CENTER. Reselecting the same
        // page removes it and adds it back.
        if (oldSelected != null)
        {
            fMainArea.remove(oldSelected);
        }
        fMainArea.add(fSelectedComponent, BorderLayout.CENTER);

        fMainArea.revalidate();
        fMainArea.repaint();
    }

    /**
     * Width is the largest of the widest icon page plus 16 on Linux or 10 elsewhere, the
     * configured width, and the navigation bar's preferred width. For example, pages of 500 on
     * Windows give 510, so a configured width of 600 wins. Height is the larger of the configured
     * height and the bar, tallest page and buttons plus 22; for example, 60 + 400 + 30 + 22 = 512
     * beats a configured 450.
     */
    private void autoResizeDialog()
    {
        Dimension preferredSide = fNavigationBar.getComponent().getPreferredSize();
        
        int desiredWidth = fMaxPreferredWidth + 
                (PlatformInfo.isLinux() ? 16 : 10);
        int framePreferredWidth = (int) Math.max(desiredWidth, Math.max(fConfiguration.getSettingsDialogWidth(), preferredSide.getWidth()));
        int framePreferredHeight = (int) Math.max(fConfiguration.getSettingsDialogHeight(),
                                                  preferredSide.getHeight() + fMaxPreferredHeight + fButtons.getPreferredSize().getHeight() + (2 * 3 + 16));

        if (fExtraPanel != null)
        {
            // The extra panel's height, plus 5 on the Mac or 20 elsewhere, is added after the max,
            // so a large configured height does not absorb it.
            framePreferredHeight += fExtraPanel.getComponent().getPreferredSize().getHeight() + (PlatformInfo.isMacintosh() ? 5 : 20);
        }

        fFrame.setSize(new Dimension(framePreferredWidth, framePreferredHeight));
        // The computed size also becomes the minimum, so the user cannot shrink the window below
        // it; each recomputation moves that minimum.
        fFrame.setMinimumSize(fFrame.getSize());
    }

    public void addCloseCallback(final Runnable aCloseCallback)
    {
        fCloseCallbacks.add(aCloseCallback);
    }

    /**
     * Used once from the constructor. The filtering here matches updateNavigationBar: a param set
     * must be unsuppressed and visible. Only param sets with an icon get a page, appended in
     * target order, and the all-settings page goes last.
     */
    private List<ParamSet> buildNavigationBar()
    {
        List<ParamSet> paramSets = new ArrayList<ParamSet>();
        for (ParamSet paramSet : fConfiguration.getTarget().getParamSets())
        {
            if (!fSuppressedParamSets.contains(paramSet.getKey()))
            {
                if (fConfiguration.isParamSetVisible(paramSet.getKey()))
                {
                    // Every visible param set goes into the table list, including those without an
                    // icon, so icon-less settings can only be reached through the all-settings
                    // table.
                    paramSets.add(paramSet);
                    if (paramSet.getIcon() != null)
                    {
                        ParamSetPanel paramSetPanel = new ParamSetPanel(fProject, paramSet, false, false);
                        fPanels.add(paramSetPanel);
                        Component component = paramSetPanel.getComponent();

                        Dimension prefSize = component.getPreferredSize();
                        fMaxPreferredWidth = (int) Math.max(fMaxPreferredWidth, prefSize.getWidth());
                        fMaxPreferredHeight = (int) Math.max(fMaxPreferredHeight, prefSize.getHeight());

                        // Registering the component here is what lets select find the param set
                        // and lets updateNavigationBar recognize the page as already shown.
                        fComponentParamSets.put(component, paramSet);
                        fNavigationBar.addElement(-1, paramSet.getKey(),
                                paramSet.getName(), paramSet.getIcon(), component);
                    }
                }
            }
        }

        List<AbstractPropertyTableColumn<?>> columns = new ArrayList<AbstractPropertyTableColumn<?>>();
        NameColumn name = new NameColumn();
        ValueColumn value = new ValueColumn(fConfiguration);
        columns.add(name);
        columns.add(value);

        CellConstraints cc = new CellConstraints();
        // The table covers all the collected param sets with a name column and a value column
        // bound to the configuration.
        fAllSettingsTable = SettingsTableUtils.createTable(fProject, paramSets, columns);
        fAllSettingsTable.getComponent().setName("settings.table");
        // Row 2 holds the search field in the middle column; row 4 holds the table across all
        // columns and takes the remaining height.
        fTablePanel = new MJPanel(new FormLayout("3dlu, fill:d:grow, 3dlu",
                "3dlu, fill:d, 3dlu, fill:d:grow"));
        fTablePanel.setOpaque(false);
        fTablePanel.add(fAllSettingsTable.getComponent(), cc.xyw(1, 4, 3));
        fTablePanel.add(fSearchTextField.getComponent(), cc.xy(2, 2));


        Icon icon = new ImageIcon(getClass().getResource("/com/mathworks/project/impl/resources/all_settings.png"));
        // The all-settings page is registered under the key "settings.all", which
        // updateNavigationBar uses to swap in a rebuilt table panel.
        fNavigationBar.addElement(-1, "settings.all", BuiltInResources.getString("settings.all"), icon, fTablePanel);

        return paramSets;
    }

    /**
     * Matches on param set key, so a panel that is still visible is reused with its component. A
     * new panel is inserted at index, which is the page's position among the visible icon pages.
     * index never exceeds the list size, because every earlier visible icon param set already has
     * its panel in fPanels.
     */
    private ParamSetPanel findOrCreatePanel(ParamSet paramSet, int index)
    {
        ParamSetPanel toReturn = null;
        
        for (ParamSetPanel fPanel : fPanels)
        {
            if (fPanel.getParamSet().getKey().equals(paramSet.getKey()))
            {
                toReturn = fPanel;
                break;
            }
        }
        
        if (toReturn == null)
        {
            toReturn = new ParamSetPanel(fProject, paramSet, false, false);
            fPanels.add(index, toReturn);
        }

        return toReturn;
    }

    /**
     * Disposes the first panel whose param set key matches and drops its component mapping. It
     * returns false when no panel exists, as for icon-less or suppressed param sets, so no removal
     * is queued for them.
     */
    private boolean removePanel(ParamSet paramSet)
    {
        boolean toReturn = false;

        for (Iterator<ParamSetPanel> iterator = fPanels.iterator(); iterator.hasNext();)
        {
            ParamSetPanel paramSetPanel = iterator.next();
            if (paramSetPanel.getParamSet().getKey().equals(paramSet.getKey()))
            {
                iterator.remove();
                toReturn = true;

                paramSetPanel.dispose();
                fComponentParamSets.remove(paramSetPanel.getComponent());

                break;
            }
        }

        return toReturn;
    }

    /**
     * If the visibility of a paramSet changes, delete or add that paramSet to the
     * Navigation Bar without doing a complete delete-and-recreate.
     */
    private void updateNavigationBar()
    {
        // The maxima are reset so that pages removed in this pass no longer count toward the frame
        // size.
        fMaxPreferredWidth = 0;
        fMaxPreferredHeight = 0;

        List<Runnable> updates = new LinkedList<Runnable>();
        List<ParamSet> visibleParamSets = new ArrayList<ParamSet>();

        int i = 0;
        for (final ParamSet paramSet : fConfiguration.getTarget().getParamSets())
        {
            if (!fSuppressedParamSets.contains(paramSet.getKey()) && fConfiguration.isParamSetVisible(paramSet.getKey()))
            {
                visibleParamSets.add(paramSet);
                if (paramSet.getIcon() != null)
                {
                    // The returned panel is either an existing page or a new one inserted at
                    // position i in fPanels.
                    final ParamSetPanel paramSetPanel = findOrCreatePanel(paramSet, i);

                    final Component component = paramSetPanel.getComponent();

                    Dimension prefSize = component.getPreferredSize();
                    fMaxPreferredWidth = (int) Math.max(fMaxPreferredWidth, prefSize.getWidth());
                    fMaxPreferredHeight = (int) Math.max(fMaxPreferredHeight, prefSize.getHeight());

                    // The current value of i is copied because the deferred runnable runs after
                    // the loop has advanced it.
                    final int index = i;

                    // Only components not yet mapped are new pages. Pages that were already shown
                    // keep their navigation entry and queue nothing.
                    if (!fComponentParamSets.containsKey(component))
                    {
                        fComponentParamSets.put(component, paramSet);
                        updates.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fNavigationBar.addElement(index,
                                                          paramSet.getKey(),
                                                          paramSet.getName(), paramSet.getIcon(), component);
                            }
                        });
                    }

                    i++;
                }
            }
            else if (removePanel(paramSet))
            {
                // The panel was disposed right away, but removing its navigation entry is deferred
                // with the additions so change can apply them together.
                updates.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fNavigationBar.removeElement(paramSet.getKey());
                    }
                });
            }
        }

        // The table is always rebuilt from the current visible list, even when no page was added
        // or removed, and the rebuilt panel is then swapped into the existing "settings.all"
        // entry.
        updateAllSettings(visibleParamSets);
        fNavigationBar.replaceElement("settings.all", fTablePanel);
        // The queued additions and removals go to the navigation bar as one batch, together with a
        // runnable that resizes the frame using the maxima recomputed above.
        fNavigationBar.change(updates,
                              new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      autoResizeDialog();
                                  }
                              });
    }

    /**
     * Rebuilds the all-settings table for the given param sets. It carries over the old table's
     * search text and selected row, which start as null and 0 when no table exists yet.
     */
    private void updateAllSettings(List<ParamSet> paramSets)
    {
        int SearchRow = 0;
        String SearchValue = null;

        if (fAllSettingsTable != null)
        {
            // The search text and selected row are read from the old table just after it is
            // disposed and before the field is reassigned.
            fAllSettingsTable.dispose();
            SearchValue = fAllSettingsTable.getModel().getSearchText();
            SearchRow = fAllSettingsTable.getSelectionModel().getSelectedRow();
        }

        List<AbstractPropertyTableColumn<?>> columns = new ArrayList<AbstractPropertyTableColumn<?>>();
        NameColumn name = new NameColumn();
        ValueColumn value = new ValueColumn(fConfiguration);
        columns.add(name);
        columns.add(value);

        CellConstraints cc = new CellConstraints();
        fAllSettingsTable = SettingsTableUtils.createTable(fProject, paramSets, columns);
        fAllSettingsTable.getComponent().setName("settings.table");
        fTablePanel = new MJPanel(new FormLayout("3dlu, fill:d:grow, 3dlu",
                "3dlu, fill:d, 3dlu, fill:d:grow"));
        fTablePanel.setOpaque(false);
        fTablePanel.add(fAllSettingsTable.getComponent(), cc.xyw(1, 4, 3));
        // Adding the shared search field to the new panel takes it out of the old one, since a
        // Swing component has a single parent, and it keeps its typed text.
        fTablePanel.add(fSearchTextField.getComponent(), cc.xy(2, 2));

        if (SearchValue != null)
        {
            fAllSettingsTable.getModel().setSearchText(SearchValue);

        }

        // The old row index is scrolled into view only when the new table has that many rows; for
        // example, row 12 is skipped if the rebuilt table has 10 rows.
        if (SearchRow < fAllSettingsTable.getModel().getRowCount())
        {
            fAllSettingsTable.scrollRowToVisible(SearchRow);
        }
    }

    /**
     * The BorderLayout panel that shows the selected page in its center. It exposes that selection
     * through SettingsTabbedPane, and listeners registered on it are notified by select through
     * fChangeListeners.
     */
    private class MainArea extends MJPanel implements SettingsTabbedPane
    {
        MainArea()
        {
            super(new BorderLayout());
        }

        @Override
        public Component getSelectedComponent()
        {
            return fSelectedComponent;
        }

        @Override
        public void addTabChangeListener(ChangeListener listener)
        {
            fChangeListeners.addChangeListener(listener);
        }

        @Override
        public void removeTabChangeListener(ChangeListener listener)
        {
            fChangeListeners.removeChangeListener(listener);
        }
    }
}

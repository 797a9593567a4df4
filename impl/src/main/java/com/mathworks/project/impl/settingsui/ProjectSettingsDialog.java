/*
 * Shows a single shared settings frame for a project, with one tab for each non-workflow parameter
 * set that the configuration currently marks visible. invoke creates the one instance on the event
 * thread and shows it. The static close disposes the instance and clears it, also on the event
 * thread. A property listener on the project rebuilds the tabs when a parameter set's visibility
 * changes, and grows the frame when a single parameter's visibility changes. The tabs, fPanels and
 * getVisibleParamSets share one order, so a tab index selects the matching panel and parameter set
 * for help lookup and for restoring the selection.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJHelpButton;
import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectSettingsDialog
{
    /**
     * The window is a frame, not a modal dialog; resize and setWidthToHeightRatio manage its size.
     */
    private final MJFrame fDialog;
    private final Project fProject;
    private final MJTabbedPane fTabs;
    private final MJButton fHelpButton;
    /**
     * Parallel to the tabs: element i is the panel shown in tab i, and rebuild refills both
     * together.
     */
    private final List<ParamSetPanel> fPanels;
    private final PropertyChangeListener fVisibilityChangeListener;
    /**
     * Component of the first tab after the last rebuild, focused once the frame is built; null
     * when no set is visible.
     */
    private Component fFirstPanel;
    /**
     * The one open instance, read and written only inside runnables handed to
     * runOnEventDispatchThread.
     */
    private static ProjectSettingsDialog sInstance;

    private ProjectSettingsDialog(final Project project)
    {
        super();
        assert project != null;
        // Requires at least one non-workflow parameter set on the target, although visibility may
        // still hide all of them.
        assert !project.getConfiguration().getTarget().getNonWorkflowParamSets().isEmpty();

        fProject = project;
        fDialog = new MJFrame();
        fDialog.setName("settings.dialog");

        final CellConstraints cc = new CellConstraints();
        fTabs = new TabbedPane();
        // Kept in a field so that dispose can remove this same listener instance from the project.
        fVisibilityChangeListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if (Configuration.isParamSetVisibilityChange(event))
                {
                    rebuild();
                }
                else if (Configuration.isParamVisibilityChange(event))
                {
                    // Deferred with invokeLater so that resize runs after the events already
                    // queued on the event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            resize();
                        }
                    });
                }
            }
        };

        fTabs.setName("settings.tabs");
        // Any resize of the tab pane, for example when rebuild swaps panels, lets the frame grow
        // to fit.
        fTabs.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                resize();
            }
        });
        // Must exist before rebuild, which reads it and then refills it.
        fPanels = new ArrayList<ParamSetPanel>();
        fProject.addPropertyChangeListener(fVisibilityChangeListener);
        rebuild();

        final MJButton close = new MJButton(BuiltInResources.getString("button.close"));
        close.setName("settings.close");
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                close();
            }
        });
        fHelpButton = new MJHelpButton();
        fHelpButton.setName("settings.help");
        fHelpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                final int index = fTabs.getSelectedIndex();
                // A negative index means no tab is selected, so there is no set to look up.
                if (index >= 0)
                {
                    final String mapFile = PluginManager.resolveHelpMapPath(fProject.getConfiguration().getTarget().getHelpMapPath());
                    // Tabs were added in getVisibleParamSets order, so the tab index is also the
                    // list index.
                    final DynamicTargetAttribute helpTopicKey = getVisibleParamSets().get(index).getHelpTopicKey();
                    MLHelpServices.cshDisplayTopic(fDialog, mapFile, fProject.getConfiguration().evaluateString(helpTopicKey));
                }
            }
        });
        fTabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                updateHelpEnabledState();
            }
        });
        // Sets the starting state; after this the tab change listener keeps it current.
        updateHelpEnabledState();
        final JPanel buttonBar;
        // On Mac the help button comes before close; on other platforms close comes first.
        if (PlatformInfo.isMacintosh())
        {
            buttonBar = ButtonBarFactory.buildHelpBar(fHelpButton, close);
        }
        else
        {
            buttonBar = ButtonBarFactory.buildCloseHelpBar(close, fHelpButton);
        }
        // Small margins surround a growing tab area at column 2, row 2 and a fixed-height button
        // bar at row 4.
        final FormLayout layout = new FormLayout("3dlu, fill:d:grow, 3dlu", //$NON-NLS-1$
                                                 "2dlu, fill:d:grow, 3dlu, fill:d, 3dlu"); //$NON-NLS-1$
        fDialog.setLayout(layout);
        fDialog.add(fTabs, cc.xy(2, 2));
        fDialog.add(buttonBar, cc.xy(2, 4));
        fDialog.setTitle(BuiltInResources.getString("projectsettings.title"));
        fDialog.pack();
        final Dimension preferredSize = fDialog.getPreferredSize();
        // The packed size becomes the floor, so the user cannot shrink the frame below its
        // contents.
        fDialog.setMinimumSize(preferredSize);
        // Enforce default dialog width at the opening of the dialog
        setWidthToHeightRatio(1.25);
        WindowUtils.centerWindowOnParent(fDialog);
        // Null when no parameter set is visible.
        if (fFirstPanel != null)
        {
            fFirstPanel.requestFocus();
        }
        fDialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });
    }

    /**
     * Only ever grows the frame to its preferred size, never shrinks it. The minimum is then
     * raised to match, and the 1.25 ratio is reapplied only when the frame had to grow.
     */
    private void resize()
    {
        boolean grown = false;
        if (fDialog.getSize().getWidth() < fDialog.getPreferredSize().getWidth())
        {
            // Example: a frame 500 wide with a preferred width of 620 becomes 620 wide and keeps
            // its height; the ratio step below may then change either side.
            fDialog.setSize((int) fDialog.getPreferredSize().getWidth(), (int) fDialog.getHeight());
            grown = true;
        }
        if (fDialog.getSize().getHeight() < fDialog.getPreferredSize().getHeight())
        {
            fDialog.setSize((int) fDialog.getWidth(), (int) fDialog.getPreferredSize().getHeight());
            grown = true;
        }
        final Dimension preferredSize = fDialog.getPreferredSize();
        fDialog.setMinimumSize(preferredSize);
        if (grown)
        {
            setWidthToHeightRatio(1.25);
        }
    }


    /**
     * Rebuilds the tabs from the visible parameter sets. A set whose key already had a panel
     * reuses that panel, and panels of sets that are no longer visible are disposed. Selection is
     * restored by display name: if the old selected set is still visible and is now the third tab,
     * index 2 is selected. Otherwise the first tab that addTab selected stays selected.
     */
    private void rebuild()
    {
        fFirstPanel = null;
        final Map<String, ParamSetPanel> keyToPanel = new HashMap<String, ParamSetPanel>();
        for (final ParamSetPanel panel : fPanels)
        {
            keyToPanel.put(panel.getParamSet().getKey(), panel);
        }
        // Read before removeAll, while fPanels still matches the old tabs.
        final int oldTabIndex = fTabs.getSelectedIndex();
        final ParamSet oldParamSet;
        if (oldTabIndex > -1)
        {
            oldParamSet = fPanels.get(oldTabIndex).getParamSet();
        }
        else
        {
            oldParamSet = null;
        }
        fPanels.clear();
        fTabs.removeAll();
        for (final ParamSet paramSet : getVisibleParamSets())
        {
            ParamSetPanel panel = keyToPanel.get(paramSet.getKey());
            if (panel != null)
            { // Already exists, and won't be removed, so remove it from the keyToPanel map so it doesn't get disposed.
                keyToPanel.remove(paramSet.getKey());
            }
            else
            {
                // No panel exists yet for this param set, so create one
                panel = new ParamSetPanel(fProject, paramSet, false, true);
            }
            fTabs.addTab(paramSet.getName(), panel.getComponent());
            fPanels.add(panel);
            if (fFirstPanel == null)
            {
                fFirstPanel = panel.getComponent();
            }
        }
        // Only panels of sets that are no longer visible remain in the map here.
        for (final ParamSetPanel grp : keyToPanel.values())
        {
            grp.dispose();
        }
        if (oldParamSet != null)
        { // Try to preserve the tab that was selected previously
            final ParamSet newParamSet = findVisibleParamSetByDisplayName(oldParamSet.getName());
            if (newParamSet != null)
            {
                // Looked up in a fresh visible list, whose order matches the tabs just added.
                fTabs.setSelectedIndex(getVisibleParamSets().indexOf(newParamSet));
            }
        }
        fTabs.revalidate();
        fTabs.repaint();
    }

    /**
     * Returns the first visible set with this display name, or null when none matches.
     */
    private ParamSet findVisibleParamSetByDisplayName(final String name)
    {
        for (final ParamSet p : getVisibleParamSets())
        {
            if (p.getName().equals(name))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Filters the target's non-workflow sets by the configuration's visibility flag and keeps the
     * target's order; a new list is built on every call.
     */
    private List<ParamSet> getVisibleParamSets()
    {
        final List<ParamSet> out = new ArrayList<ParamSet>();
        for (final ParamSet paramSet : fProject.getConfiguration().getTarget().getNonWorkflowParamSets())
        {
            if (fProject.getConfiguration().isParamSetVisible(paramSet.getKey()))
            {
                out.add(paramSet);
            }
        }
        return out;
    }

    /**
     * Help is enabled only when the target has a help map, a tab is selected and that tab's set
     * has a help topic key. The && order keeps get(index) from running with index -1.
     */
    private void updateHelpEnabledState()
    {
        final Target target = fProject.getConfiguration().getTarget();
        final int index = fTabs.getSelectedIndex();
        fHelpButton.setEnabled(target.getHelpMapPath() != null &&
                               fTabs.getSelectedIndex() >= 0 &&
                               getVisibleParamSets().get(index).getHelpTopicKey() != null);
    }

    private Project getProject()
    {
        return fProject;
    }

    private MJFrame getDialog()
    {
        return fDialog;
    }

    /**
     * May be called from any thread, because the work runs on the event thread. With no open
     * instance it does nothing.
     */
    public static void close()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                if (sInstance != null)
                {
                    sInstance.dispose();
                    sInstance = null;
                }
            }
        });
    }

    /**
     * Disposes each panel, then detaches the project listener so later visibility changes no
     * longer reach this instance, then disposes the frame.
     */
    private void dispose()
    {
        for (final ParamSetPanel panel : fPanels)
        {
            panel.dispose();
        }
        fProject.removePropertyChangeListener(fVisibilityChangeListener);
        getDialog().dispose();
    }

    /**
     * Reuses an open instance and only shows it again. The assertion expects the same project
     * while an instance is open.
     */
    public static void invoke(final Project project)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {

            public void run()
            {
                assert (sInstance == null || sInstance.getProject().equals(project));

                if (sInstance == null)
                {
                    sInstance = new ProjectSettingsDialog(project);
                }
                sInstance.getDialog().setVisible(true);
            }
        });
    }

    /**
     * Changes one side so that width equals ratio times height: a frame that is too narrow is
     * widened, and otherwise the height is set from the width. A height above the preferred height
     * is then capped at 490, unless the preferred height is larger. With ratio 1.25, 400 by 400
     * becomes 500 by 400. 700 by 400 gives a height of 560, which is cut to 490 when the preferred
     * height is 350.
     */
    private void setWidthToHeightRatio(final double ratio)
    {
        int width = fDialog.getWidth();
        int height = fDialog.getHeight();
        if (width < (int) (ratio * height))
        {
            width = (int) (ratio * height);
        }
        else
        {
            height = (int) (width / ratio);
        }
        // Enforce max default height
        if (height > fDialog.getPreferredSize().getHeight())
        {
            // The cap applies only when the computed height exceeds both the preferred height and
            // 490.
            if (height > 490)
            {
                height = (int) Math.max(490, fDialog.getPreferredSize().getHeight());
            }
        }
        fDialog.setSize(width, height);
    }

    /**
     * Reports each dimension as the larger of the preferred and minimum sizes, so pack and resize
     * never size the tabs below their minimum. Tab change listeners attach to the selection model.
     */
    private static class TabbedPane extends MJTabbedPane implements SettingsTabbedPane
    {
        @Override
        public Dimension getPreferredSize()
        {
            final Dimension preferredSize = super.getPreferredSize();
            final Dimension minimumSize = super.getMinimumSize();
            return new Dimension((int) Math.max(preferredSize.getWidth(), minimumSize.getWidth()),
                                 (int) Math.max(preferredSize.getHeight(), minimumSize.getHeight()));
        }

        public void addTabChangeListener(ChangeListener changeListener)
        {
            getModel().addChangeListener(changeListener);
        }

        public void removeTabChangeListener(ChangeListener changeListener)
        {
            getModel().removeChangeListener(changeListener);
        }
    }
}

/*
 * Builds a Swing tabbed pane whose tabs come from a project's target and keeps it in step with
 * that project. setConfiguration runs on the event dispatch thread: it calls reset to drop the old
 * tabs, filters the target's tab definitions, creates each tab object by reflection and adds it to
 * the pane. fTabs and fTabDefinitions are filled in the same order as the pane's tabs, so index i
 * in each list refers to pane tab i, and the lookup methods rely on that. Sectioned tabs also get
 * drop support on the tab header and on their own component, and reset removes this before it
 * disposes the tabs.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.filesetui.FileSetEditorGroup;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectTabDefinition;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plaf.DeploymentTabbedPaneUI;
import com.mathworks.util.Predicate;

import java.awt.Font;
import java.awt.Point;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public final class DeploymentTabbedPane
{
    /** Tabbed pane for rendering the tabs. */
    private final MJTabbedPane fTabbedPane;
    /**
     * Tab objects in pane order, parallel to fTabDefinitions; both are cleared and refilled
     * together.
     */
    private final List<ProjectComponent> fTabs;
    private final List<ProjectTabDefinition> fTabDefinitions;
    /**
     * Holds the drop handlers installed for the current configuration; reset uninstalls them from
     * the pane and from each sectioned tab's component.
     */
    private final DataTransferSupport fDataTransferSupport = new DataTransferSupport();

    public DeploymentTabbedPane()
    {
        final DeploymentTabbedPaneUI tabUI = new DeploymentTabbedPaneUI();

        fTabs = new ArrayList<ProjectComponent>();
        fTabDefinitions = new ArrayList<ProjectTabDefinition>();
        fTabbedPane = new MJTabbedPane(SwingConstants.TOP);
        // This UI is what createTabHitTester later asks for tab bounds through getUI().
        fTabbedPane.setUI(tabUI);
        fTabbedPane.setName("deploytool.tabs");
        fTabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 11));
    }

    public void activateDefaultTab()
    {
        fTabbedPane.setSelectedIndex(0);
    }

    public void activatePackageTab()
    {
        // The loop bound comes from fTabs but the test reads fTabDefinitions, which works only
        // because the two lists stay the same length. The first tab whose definition needs the
        // package script is selected; if no tab qualifies, the selection stays as it was.
        for (int i = 0; i < fTabs.size(); i++)  {
            if (fTabDefinitions.get(i).requiresPackageScript()) {
                fTabbedPane.setSelectedIndex(i);
                break;
            }
        }
    }

    public FileSetEditorGroup getActiveGroup()
    {
        // The pane index is used directly in fTabs because tabs were added to the pane and to the
        // list in the same order.
        int index = fTabbedPane.getSelectedIndex();

        final ProjectComponent activeTab = fTabs.get(index);
        if (activeTab instanceof SectionedProjectTab) {
            return ((SectionedProjectTab) activeTab).getFileSetGroup();
        }

        // Tabs that are not sectioned have no file set group, so the caller gets null.
        return null;
    }

    public void setConfiguration(final Project project)
    {
        // The work mutates Swing components, so it is handed to the event dispatch thread rather
        // than run on the caller's thread.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run()
            {
                // Reset the previous configuration
                reset();

                // Tabs are chosen from the configuration's target, which also decides whether
                // package-script tabs appear.
                Target target = project.getConfiguration().getTarget();

                // The filtered list's positions match pane indices because reset has emptied the
                // pane, so i also names the new tab's header.
                List<ProjectTabDefinition> tabDefinitions = getApplicableTabs(target);
                for (int i = 0; i < tabDefinitions.size(); i++) {
                    ProjectTabDefinition tabDefinition = tabDefinitions.get(i);
                    ProjectComponent projectTab = instantiateTab(project, tabDefinition);
                    if (projectTab instanceof SectionedProjectTab) {
                        SectionedProjectTab sectionedTab = (SectionedProjectTab)projectTab;
                        // The hit tester keeps i, so a drop that lands on this tab's header goes
                        // to this tab's file set group.
                        fDataTransferSupport.installDropSupport(
                                sectionedTab.getFileSetGroup(), fTabbedPane, createTabHitTester(i));
                        // When the tab has a last editor, drops on the tab's body go to that
                        // editor.
                        FileSetEditor lastEditor = sectionedTab.getLastEditor();
                        if (lastEditor != null) {
                            fDataTransferSupport.installDropSupport(lastEditor, sectionedTab.getComponent());
                        }
                    }
                    // The definition, the tab object and the pane tab are added in one step, which
                    // keeps the three indices aligned.
                    fTabDefinitions.add(tabDefinition);
                    fTabs.add(projectTab);
                    fTabbedPane.addTab(
                            tabDefinition.getName(),
                            projectTab.getComponent());
                }
            }
        });
    }

    public void reset()
    {
        // Handlers are removed from the pane and from each sectioned tab's component, matching the
        // two install calls in setConfiguration, before the tabs are disposed.
        fDataTransferSupport.uninstall(fTabbedPane);
        for (ProjectComponent tab : fTabs) {
            if (tab instanceof SectionedProjectTab) {
                fDataTransferSupport.uninstall(tab.getComponent());
            }
            tab.dispose();
        }

        // The pane and both lists are emptied together so the next configuration starts again from
        // index 0.
        fTabbedPane.removeAll();
        fTabs.clear();
        fTabDefinitions.clear();
    }

    /**
     * @return The list of tabs that should appear given the current target. This
     *         will filter out tabs that depend on the package script when there is
     *         none.
     */
    private static List<ProjectTabDefinition> getApplicableTabs(Target target)
    {
        // The target's order is kept. For example, definitions [A, B, C] where only B needs the
        // package script give [A, C] when the target has no package script, and [A, B, C]
        // otherwise.
        final List<ProjectTabDefinition> applicableTabs = new ArrayList<ProjectTabDefinition>();

        List<ProjectTabDefinition> tabDefinitions = target.getProjectTabs();
        for (ProjectTabDefinition tabDefinition : tabDefinitions) {
            if (tabDefinition.requiresPackageScript() && target.getPackageScript() == null) {
                continue;
            }
            applicableTabs.add(tabDefinition);
        }

        return applicableTabs;
    }

    private static ProjectComponent instantiateTab(Project project, ProjectTabDefinition tabDefinition)
    {
        try {
            // Takes the first constructor that we recognize.
            final String tabClassName = tabDefinition.getImplementationClassName();
            // Any exception from loading the class or from newInstance is caught below and
            // rethrown as an IllegalStateException.
            final Class<?> clazz = Class.forName(tabClassName);
            
            final Constructor<?>[] constructors = clazz.getConstructors();

            // Only two exact parameter lists are accepted: (WritableConfiguration) receives the
            // project's configuration, and (Project, List) receives the project and the
            // definition's sections. The first public constructor that matches is the one used.
            for (Constructor<?> constructor : constructors) {
                
                List<?> parameterTypes = Arrays.asList(constructor.getParameterTypes());

                if (parameterTypes.equals(Arrays.asList(WritableConfiguration.class))) {
                    return (ProjectComponent )constructor.newInstance(project.getConfiguration());
                } else if (parameterTypes.equals(Arrays.asList(Project.class, List.class))) {
                    return (ProjectComponent )constructor.newInstance(project, tabDefinition.getSections());
                }
            }

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Reached when the class loads but none of its public constructors has one of the two
        // accepted parameter lists.
        throw new IllegalArgumentException("No supported constructor in class: " + tabDefinition.getImplementationClassName());
    }

    private Predicate<Point> createTabHitTester(final int index)
    {
        return new Predicate<Point>() {
            public boolean accept(final Point dropPoint)
            {
                // Bounds are read at drop time, so they follow the tab layout as it stands then.
                return fTabbedPane.getUI().getTabBounds(fTabbedPane, index).contains(dropPoint);
            }
        };
    }

    public FileSetEditor getFileSetEditor(String targetName)
    {
        // Tabs are searched in pane order, and the first sectioned tab that returns a non-null
        // editor wins.
        for (ProjectComponent component : fTabs) {
            if (component instanceof SectionedProjectTab) {
                FileSetEditor editor = ((SectionedProjectTab)component).getFileSetEditor(targetName);
                if (editor != null) {
                    return editor;
                }
            }
        }
        return null;
    }

    public JComponent getComponent()
    {
        return fTabbedPane;
    }
}

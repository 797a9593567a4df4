package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.DataTransferSupport;
import com.mathworks.project.impl.SectionedProjectTab;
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
import javax.swing.JTabbedPane;

/**
 * A standalone tabbed pane that displays the tabs defined by the project target.
 */
public final class ProjectTabbedPane {
    
    /**
     * Index i of fTabs, fTabDefinitions and the pane's tab list always refer to the same tab.
     * setConfiguration appends to all three together, and reset clears all three.
     */
    private final MJTabbedPane fTabbedPane;
    private final List<ProjectComponent> fTabs;
	private final List<ProjectTabDefinition> fTabDefinitions;
    private final DataTransferSupport fDataTransferSupport = new DataTransferSupport();
    
    public ProjectTabbedPane() {
        fTabs = new ArrayList<ProjectComponent>();
		fTabDefinitions = new ArrayList<ProjectTabDefinition>();
        fTabbedPane = new MJTabbedPane(JTabbedPane.TOP);
        fTabbedPane.setUI(new DeploymentTabbedPaneUI());
        fTabbedPane.setName("deploytool.tabs");
        fTabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 11));
    }
    
    /**
     * Activate the first tab.
     */
    public void activateDefaultTab() {
        // Needs at least one tab. Swing rejects index 0 on an empty pane.
        fTabbedPane.setSelectedIndex(0);
    }

	/**
	 * Activate the first tab that requires the packaging steps.
	 */
	public void activatePackageTab() {
		// If no shown tab requires the package script, the selection stays as it is.
		for (int i = 0 ; i < fTabs.size() ; ++i) {
			if (fTabDefinitions.get(i).requiresPackageScript()) {
				fTabbedPane.setSelectedIndex(i);
				break;
			}
		}
	}

    /**
     * Get the file set group for the currently active tab.
     */
    public FileSetEditorGroup getActiveGroup() {
        // Assumes a tab is selected. With no tabs the index is -1.
        final int index = fTabbedPane.getSelectedIndex();
        final ProjectComponent tab = fTabs.get(index);
        if (tab instanceof SectionedProjectTab) {
            return ((SectionedProjectTab) tab).getFileSetGroup();
        }
        // Tabs that are not sectioned have no file set group.
        return null;
    }

    /**
     * Initialize this tabbed pane to display the tabs appropriate for the current project.
     */
    public void setConfiguration(final Project project) {
        // Tab components are built and added on the event dispatch thread. reset runs first, so
        // the previous project's tabs are disposed before the new ones are appended from index 0.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                reset();
                
                // Tabs that need a package script are left out when the target has none.
                final List<ProjectTabDefinition> tabDefinitions = getApplicableTabs(project.getConfiguration().getTarget());
                for (int k = 0; k < tabDefinitions.size(); ++k) {
                    final ProjectTabDefinition tabDefinition = tabDefinitions.get(k);
                    final ProjectComponent component = instantiateTab(project, tabDefinition);
                    if (component instanceof SectionedProjectTab) {
                        final SectionedProjectTab sectionedTab = (SectionedProjectTab) component;
                        // k becomes this tab's index in the pane, because tabs are appended in
                        // order after reset. That lets drops on this tab's header reach its file
                        // set group.
                        fDataTransferSupport.installDropSupport(sectionedTab.getFileSetGroup(), fTabbedPane, createTabHitTester(k));
                        final FileSetEditor editor = sectionedTab.getLastEditor();
                        if (editor != null) {
                            // The last editor also accepts drops over the tab body.
                            fDataTransferSupport.installDropSupport(editor, sectionedTab.getComponent());
                        }    
                    }
                    // Both lists are appended before the pane, so the indices stay aligned.
                    fTabDefinitions.add(tabDefinition);
                    fTabs.add(component);
                    fTabbedPane.addTab(tabDefinition.getName(), component.getComponent());
                }
            }
        });
    }

    /**
     * Remove all of the tabs displayed in this tabbed pane. 
     */
    public void reset() {
        // Drop support comes off the pane before the tabs and the shared support are disposed.
        fDataTransferSupport.uninstall(fTabbedPane);
        for (ProjectComponent tab : fTabs) {
            tab.dispose();
        }
        fDataTransferSupport.dispose();

        fTabbedPane.removeAll();
        fTabs.clear();
		fTabDefinitions.clear();
        // The pane must hold no tabs before new ones are added, because the hit testers use
        // absolute indices.
        while (fTabbedPane.getTabCount() != 0) {
            fTabbedPane.removeTabAt(0);
        }
        fTabbedPane.setUI(new DeploymentTabbedPaneUI());
    }

	/** 
	 * @return The tab definitions that are applicable for the supplied target.
	 */
	private static List<ProjectTabDefinition> getApplicableTabs(Target target) {
		final List<ProjectTabDefinition> result = new ArrayList<ProjectTabDefinition>();
		for (ProjectTabDefinition tab : target.getProjectTabs()) {
			// A tab is kept unless it needs a package script and the target has none.
			if (!tab.requiresPackageScript() || target.getPackageScript() != null) {
				result.add(tab);
			}
		}
		return result;
	}

	/**
     * Creates a new project tab implementation.
     * @throws IllegalStateException if the class cannot be loaded or instantiated
     * @throws IllegalArgumentException if the implementation class does not provide constructors we understand
     */
    private ProjectComponent instantiateTab(Project project, ProjectTabDefinition definition) {
        try {
            // Any loading or reflection failure is wrapped as IllegalStateException. This includes
            // a failure thrown by the tab's constructor.
            final Class<?> tabClass = Class.forName(definition.getImplementationClassName());

            // Only public constructors are considered. Parameter types must match exactly, and the
            // first matching constructor wins.
            for (Constructor<?> ctor : tabClass.getConstructors()) {
                final List<?> paramList = Arrays.asList(ctor.getParameterTypes());
                if (paramList.equals(Arrays.asList(DataTransferSupport.class, WritableConfiguration.class))) {
                    return (ProjectComponent) ctor.newInstance(fDataTransferSupport, project.getConfiguration());
                }
                if (paramList.equals(Arrays.asList(Project.class, List.class))) {
                    return (ProjectComponent) ctor.newInstance(project, definition.getSections());
                }
                if (paramList.equals(Arrays.asList(DataTransferSupport.class, Project.class, List.class))) {
                    return (ProjectComponent) ctor.newInstance(fDataTransferSupport, project, definition.getSections());
                }

            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Reached only when no public constructor has one of the three signatures.
        throw new IllegalArgumentException("No supported constructor in class: " + definition.getImplementationClassName());
    }

    /**
     * The drop target support attached to the tabbed pane needs a way to be able to restrict
     * transfers to particular tabs.
     */
    private Predicate<Point> createTabHitTester(final int index) {
        return new Predicate<Point>() {
            public boolean accept(Point point) {
                // Bounds are computed at drop time, so they follow the current tab layout. The
                // index stays fixed.
                return fTabbedPane.getUI().getTabBounds(fTabbedPane, index).contains(point);
            }
        };
    }

    /**
     * @param filesSetName The name of the file set editor contained in any of the tabs on this project's tabbed pane.
     *
     * @return The actual <code>FileSetEditor</code> instance encapsulated within this tab ensemble.
     */
    public FileSetEditor getFileSetEditor(String filesSetName) {
        // Tabs are searched in order and the first match wins. The result is null if no tab has
        // that editor.
        for (ProjectComponent component : fTabs) {
            if (component instanceof SectionedProjectTab) {
                FileSetEditor returnVal = ((SectionedProjectTab) component).getFileSetEditor(filesSetName);
                if (returnVal != null) {
                    return returnVal;
                }
            }
        }
        return null;
    }

    public JComponent getComponent() {
        return fTabbedPane;
    }
    
}

/*
 * Base for project clients whose controls sit in a non-collapsible toolstrip with a Home tab. The
 * constructor fills a Project section with new, open and rename controls stacked in a three-row
 * grid, selects the Home tab, and installs the toolstrip as the client's toolbar component.
 * Subclasses reach the toolstrip and the Home tab through the getters to add more.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.toolstrip.DefaultToolstrip;
import com.mathworks.toolstrip.DefaultToolstripTab;
import com.mathworks.toolstrip.Toolstrip;
import com.mathworks.toolstrip.ToolstripTab;
import com.mathworks.toolstrip.components.TSPanel;
import com.mathworks.toolstrip.sections.ToolstripSections;
import com.mathworks.widgets.desk.DTLocation;

import java.awt.Component;
import java.awt.GridLayout;

/**
 * Project client that places its UI into a toolstrip
 */
public abstract class ToolstripProjectClient extends AbstractProjectClient {

    private final Toolstrip fToolstrip = new DefaultToolstrip();
    /**
     * HOME_TAB_NAME is a compile-time constant, so its value is available here even though it is
     * declared below.
     */
    private final ToolstripTab fHomeTab = new DefaultToolstripTab(HOME_TAB_NAME, BuiltInResources.getString("toolstrip.home"));

    protected static final String HOME_TAB_NAME = "HOME";
    protected static final String PROJECT_SECTION_NAME = "PROJECT";

    protected ToolstripProjectClient(final String bookmark, final String title) {
        super(bookmark, title);
        final TSPanel projectPanel = new TSPanel(new GridLayout(3, 1, 0, 0));
        projectPanel.add(ToolstripUtils.createHorizontalButton(new NewProjectAction()));
        projectPanel.add(new OpenDropDownButton().getComponent());
        // Rename is anchored to the toolstrip component, so its popup opens just below the strip.
        projectPanel.add(ToolstripUtils.createHorizontalButton(new RenameProjectAction(fToolstrip.getComponent())));
        fHomeTab.getModel().add(ToolstripSections.newSectionBuilder(PROJECT_SECTION_NAME, BuiltInResources.getString("toolstrip.project"))
                .add(projectPanel).build());
        fToolstrip.getModel().add(fHomeTab);
        fToolstrip.setCurrentTab(HOME_TAB_NAME);
        fToolstrip.setAttribute(Toolstrip.COLLAPSABLE, false);
        setToolbarComponent(fToolstrip.getComponent(), false);
    }

    protected Toolstrip getToolstrip() {
        return fToolstrip;
    }

    protected ToolstripTab getHomeTab() {
        return fHomeTab;
    }

    public static Component getInstance() {
        return ProjectGUI.getInstance().getClient(true).getComponent();
    }

    public DTLocation getDefaultLocation() {
        // The default location is external, created with 1024 by 768.
        return DTLocation.createExternal(1024, 768);
    }
}

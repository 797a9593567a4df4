/*
 * Opens the rename popup for the current project, and does nothing when no project is open.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Project;

import java.awt.Component;
import java.awt.event.ActionEvent;

public final class RenameProjectAction extends ProjectAction {

    private final Component fDialogParent;

    public static final String KEY = "RENAME_PROJECT";

    public RenameProjectAction(Component dialogParent) {
        super(KEY, BuiltInResources.getIcon("rename.png"));
        fDialogParent = dialogParent;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        final Project currentProject = ProjectGUI.getInstance().getCurrentProject();
        if (currentProject == null) {
            return;
        }
        // A toolbar client anchors the popup under its toolbar component instead of the client
        // itself; any other parent is used as given.
        RenameDialog.invoke(currentProject,
                (fDialogParent instanceof ToolbarProjectClient ? ((ToolbarProjectClient) fDialogParent).getToolBar() : fDialogParent));
    }
}

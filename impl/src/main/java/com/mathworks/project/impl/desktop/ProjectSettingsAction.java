/*
 * Action that opens the settings for the current project. If any parameter set of the target has
 * an icon, it opens NewSettingsDialog; otherwise it opens ProjectSettingsDialog on the project.
 * The action applies only to a project whose target has parameter sets outside the workflow.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.NewSettingsDialog;
import com.mathworks.project.impl.settingsui.ProjectSettingsDialog;

import java.awt.event.ActionEvent;

public final class ProjectSettingsAction extends ProjectAction
{
    public static final String KEY = "SETTINGS";

    public ProjectSettingsAction()
    {
        super(KEY, DocumentIcon.PROJECT_SETTINGS.getIcon());
    }

    public void actionPerformed(ActionEvent e)
    {
        // The project is not checked for null; isApplicable is what rules out the case with no
        // project.
        Project project = ProjectGUI.getInstance().getCurrentProject();
        for (ParamSet paramSet : project.getConfiguration().getTarget().getParamSets())
        {
            // The first parameter set with an icon opens the new dialog and ends the method.
            if (paramSet.getIcon() != null) {
                NewSettingsDialog.invoke();
                return;
            }
        }

        ProjectSettingsDialog.invoke(project);
    }

    public boolean isApplicable(Project project)
    {
        return project != null && !project.getConfiguration().getTarget().getNonWorkflowParamSets().isEmpty();
    }
}

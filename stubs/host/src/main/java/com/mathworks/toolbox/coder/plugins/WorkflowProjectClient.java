/*
 * The code generation plugin's own code, played by the host stand-in: the client of its workflow
 * target. Its Build action opens the workflow dialog of the project, which closes with the project.
 */
package com.mathworks.toolbox.coder.plugins;

import com.mathworks.project.impl.desktop.BasicProjectClient;
import com.mathworks.project.impl.desktop.BuildAction;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.workflowui.WorkflowDialog;
import com.mathworks.util.ParameterRunnable;

public class WorkflowProjectClient extends BasicProjectClient {

    public WorkflowProjectClient() {
        ((BuildAction) getAction(BuildAction.KEY)).setWorkflowInvoker(new ParameterRunnable<Project>() {
            public void run(Project project) {
                WorkflowDialog.invoke(project);
            }
        });
    }

    @Override
    public void projectClosed() {
        WorkflowDialog.close();
        super.projectClosed();
    }
}

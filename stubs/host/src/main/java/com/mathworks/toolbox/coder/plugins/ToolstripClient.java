/*
 * The code generation plugin's own code, played by the host stand-in: the client of its library
 * target. It shows the target's tabs under the tool's toolstrip, whose Package button packages the
 * project in the plugin's package dialog.
 */
package com.mathworks.toolbox.coder.plugins;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.desktop.PackageAction;
import com.mathworks.project.impl.desktop.ProjectTabbedPane;
import com.mathworks.project.impl.desktop.ToolstripProjectClient;
import com.mathworks.project.impl.desktop.ToolstripUtils;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.model.Project;
import com.mathworks.toolstrip.sections.ToolstripSections;
import com.mathworks.util.ReturnRunnable;

import java.awt.Component;

/**
 * The package action is enabled only while a project is open; loadingFinished hands the project to
 * the tabs, projectClosed resets them before the superclass closes, and start shows the package
 * dialog and then starts the process on the event dispatch thread.
 */
public class ToolstripClient extends ToolstripProjectClient {

    private final ProjectTabbedPane fTabs = new ProjectTabbedPane();
    private final PackageAction fPackageAction;

    public ToolstripClient() {
        super("Code Generation Library", BuiltInResources.getString("title"));
        fPackageAction = new PackageAction(this, new ReturnRunnable<Component>() {
            public Component run() {
                return ToolstripClient.this;
            }
        });
        getHomeTab().getModel().add(ToolstripSections.newSectionBuilder("PACKAGE", BuiltInResources.getString("action.package"))
                .add(ToolstripUtils.createVerticalButton(fPackageAction)).build());
        setContentPane(fTabs.getComponent());
    }

    @Override
    public void loadingFinished(Project project) {
        super.loadingFinished(project);
        fTabs.setConfiguration(project);
    }

    @Override
    public void projectClosed() {
        fTabs.reset();
        super.projectClosed();
    }

    @Override
    protected void disableActionsRequiringOpenProject() {
        fPackageAction.setEnabled(false);
    }

    @Override
    protected void enableActionsRequiringOpenProject() {
        fPackageAction.setEnabled(true);
    }

    @Override
    protected void updateToolbar() {
    }

    public void disableChangeActionsWhileRunning(DeploymentProcess process) {
    }

    public void start(final DeploymentProcess process) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                new PackageDialog(ToolstripClient.this, process).setVisible(true);
                process.start();
            }
        });
    }

    public FileSetEditor getFileSetEditor(String fileSetKey) {
        return fTabs.getFileSetEditor(fileSetKey);
    }
}

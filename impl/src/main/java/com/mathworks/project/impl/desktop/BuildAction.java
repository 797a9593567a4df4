/*
 * Builds the current project once its pending configuration computations are done. It saves first
 * unless auto-save is disabled, then either hands the project to a settable workflow invoker or
 * creates a deployment process through a ProcessFactory and starts it on the event dispatch
 * thread. The action stays disabled while it waits and is enabled again before the build is
 * dispatched.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.util.ParameterRunnable;

import java.awt.event.ActionEvent;

/**
 * Builds the current project, either by invoking its Workflow or, when it has none,
 * by starting a build process directly.
 */
public final class BuildAction extends DeploymentProcessAction {
    public static final String KEY = "BUILD";
    
    private ParameterRunnable<Project> fWorkflowInvoker;
    
    public BuildAction(final ProjectClient client) {
        super(client, KEY, DocumentIcon.BUILD.getIcon());
        
        // A client whose class name contains "HDL" gets the workflow label and tooltip instead of
        // the default.
        if (client.getClass().getName().contains("HDL")) {
            setName(BuiltInResources.getString("action.workflow"));
            setTip(getName());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Menu and toolbar use pass no monitor.
        startBuild(null);
    }
    
    public void startBuild(final DeploymentProcessMonitor monitor) {
        final Project p = ProjectGUI.getInstance().getCurrentProject();
        if (p == null){
            return;
        }
        // Stays disabled until the pending computations finish, so repeated clicks cannot queue
        // several builds meanwhile.
        setEnabled(false);

        p.getConfiguration().afterPendingComputations(new Runnable() {
            public void run() {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        if (!p.getConfiguration().getTarget().isAutoSaveDisabled()) {
                            ProjectManager.forceSave(p);
                        }

                        setEnabled(true);

                        // When the target has a workflow but no invoker is set, the build stops
                        // after the save.
                        if (p.getConfiguration().getTarget().getWorkflow() != null) {
                            ParameterRunnable<Project> workflowInvoker = getWorkflowInvoker();
                            if (workflowInvoker != null) {
                                workflowInvoker.run(p);
                            }
                        } else {
                            startBuildWithoutWorkflow(p, monitor);
                        }
                    }
                });
            }
        });
    }

    public ParameterRunnable<Project> getWorkflowInvoker() {
        return fWorkflowInvoker;
    }

    public void setWorkflowInvoker(ParameterRunnable<Project> workflowInvoker) {
        fWorkflowInvoker = workflowInvoker;
    }

    /**
     * Overrideable default creation of the deployment process.
     */
    public static class DefaultProcessFactory implements ProcessFactory {
        @Override
        public DeploymentProcess createProcess(final Project p) throws InvalidProjectException {
            return DeploymentEngine.createBuildProcess(p);
        }
    }

    public interface ProcessFactory {
        /**
         * Lets callers supply their own process creation to startBuildWithoutWorkflow;
         * DefaultProcessFactory uses the deployment engine.
         */
        DeploymentProcess createProcess(final Project p) throws InvalidProjectException;
    }

    private void startBuildWithoutWorkflow(final Project p, final DeploymentProcessMonitor monitor) {
        startBuildWithoutWorkflow(p, new DefaultProcessFactory(), monitor);
    }

    public void startBuildWithoutWorkflow(final Project p, final ProcessFactory processFactory,
                                          final DeploymentProcessMonitor monitor) {
        try {
            // Created on the calling thread; an invalid project is reported and the caller's
            // monitor gets failed, so someone waiting on it still sees a terminal event.
            final DeploymentProcess process = processFactory.createProcess(p);
            
            // Start the process on the event dispatch thread
            MJUtilities.runOnEventDispatchThread(new Runnable() {
                public void run() {
                    // Make sure we're not running more than 1 process at a time
                    if (ProjectGUI.getInstance().getCurrentProcess() != null) {
                        return;
                    }
                    
                    // Waits for any save in progress, so the build runs on the saved project.
                    ProjectManager.waitForSave(p);

                    if (monitor != null) {
                        // Attached before start so the caller's monitor receives every event of
                        // the process.
                        process.addMonitor(monitor);
                    }
                    
                    start(process);
                }
            });
            
        } catch (InvalidProjectException ipe) {
            displayValidationError(ipe);
            if (monitor != null){
                monitor.failed();
            }
        }
    }
}

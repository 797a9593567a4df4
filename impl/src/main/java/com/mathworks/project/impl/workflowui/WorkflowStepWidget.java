package com.mathworks.project.impl.workflowui;

import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidProjectException;

import java.awt.Component;

/**
 * Plug-in widget of a workflow step that names a widget class. The class needs a public
 * constructor taking (MJFrame, Configuration) and must also implement ProjectComponent, through
 * which the workflow dialog disposes it.
 */
public interface WorkflowStepWidget {

    /**
     * Called before the step runs for the first time after the widget was created or reset.
     */
    void activate();

    /**
     * Drops what earlier runs left, because a step the step depends on runs again.
     */
    void reset();

    /**
     * Creates the process that runs the step; the caller starts it.
     */
    DeploymentProcess createStepRunProcess() throws InvalidProjectException;

    /**
     * True when the widget shows its own run controls and output, so it takes the whole right
     * side of the workflow dialog.
     */
    boolean hasIntegratedControlsAndOutput();

    Component getComponent();
}

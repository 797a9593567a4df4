/*
 * Gives empty handlers for every monitor callback, so a subclass overrides only the events it
 * needs and ignores the rest.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;

public class DeploymentProcessAdapter implements DeploymentProcessMonitor {

    public void subProcessStarted(SubProcessType subProcessType) { }

    public void commandStarted(String commandLabel) { }

    public void commandOutput(String line) { }

    public void commandError(String line) { }

    public void finished() { }

    public void failed() { }

    public void canceled() { }
}

/*
 * Callbacks that report a deployment's progress: subprocess and command starts, output and error
 * lines, and three possible outcomes.
 */
package com.mathworks.project.api;

public interface DeploymentProcessMonitor {
    void subProcessStarted(SubProcessType subProcessType);

    void commandStarted(String commandLabel);

    void commandOutput(String line);

    void commandError(String line);

    void finished();

    void failed();

    void canceled();
}

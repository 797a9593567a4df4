/*
 * Declares a deployment run that is started and cancelled, observed through added or removed
 * monitors, and that exposes its configuration and its initial and current subprocess types.
 */
package com.mathworks.project.api;

public interface DeploymentProcess {
    void addMonitor(DeploymentProcessMonitor monitor);

    void addMonitorToFront(DeploymentProcessMonitor monitor);

    void cancel();

    ReadableConfiguration getConfiguration();

    SubProcessType getCurrentSubProcessType();

    SubProcessType getInitialSubProcessType();

    void removeMonitor(DeploymentProcessMonitor monitor);

    void start();
}

/*
 * A LogSource that also accepts a DeploymentProcess through setProcess.
 */
package com.mathworks.project.impl.logui;

import com.mathworks.project.api.DeploymentProcess;

public interface LogProcess extends LogSource {

    void setProcess(DeploymentProcess process);

}

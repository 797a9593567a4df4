/*
 * Declares three sinks for deployment steps: a MATLAB command with echo and interrupt flags, an
 * Ant archive, or any Command.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;

public interface DeploymentScriptWriter {
    void writeMatlabCommand(final String command, final boolean echo, final boolean interruptible);

    void writeAntScript(final String archive);

    void writeArbitraryCommand(final Command command);
}

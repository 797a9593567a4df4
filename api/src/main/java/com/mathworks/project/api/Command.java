package com.mathworks.project.api;

/**
 * One step of a deployment script. Completion is reported only through the status, so execute may
 * return before the work is done; cancel may be called from another thread. toString is the label.
 */
public interface Command {
    void execute(CommandStatus status);

    void cancel();
}

package com.mathworks.project.api;

/**
 * Runs an external process for a command.
 */
public interface ProcessWrapper {
    void execute();

    void cancel();
}

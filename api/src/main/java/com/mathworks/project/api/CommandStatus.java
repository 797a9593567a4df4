/*
 * Receives a command's outcome (canceled, finished or failed with an exception) and its output and
 * error lines.
 */
package com.mathworks.project.api;

public interface CommandStatus {
    void canceled();

    void finished();

    void failed(CommandExecutionException exception);

    boolean hasFailed();

    void printErrorLine(String line);

    void printOutputLine(String line);
}

package com.mathworks.project.api;

/**
 * A command failed. The message names the command; the cause, if any, is kept.
 */
public class CommandExecutionException extends Exception {
    public CommandExecutionException(Command command) {
        super(String.valueOf(command));
    }

    public CommandExecutionException(Command command, Throwable cause) {
        super(String.valueOf(command), cause);
    }
}

package com.mathworks.project.api;

import java.io.File;

/**
 * A project file could not be read as a project. The message names the file.
 */
public class InvalidFormatException extends Exception {
    public InvalidFormatException(String message, File file) {
        super(message.trim() + " (" + file + ")");
    }

    public InvalidFormatException(Throwable cause, File file) {
        super(cause.getMessage() + " (" + file + ")", cause);
    }
}

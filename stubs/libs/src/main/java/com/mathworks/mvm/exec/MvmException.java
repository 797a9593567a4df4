/*
 * Stand-in for the host program's engine interface (com.mathworks.mvm.exec): an error raised by the
 * host's code. Its stack trace holds the frames of that code (file, function and line).
 */
package com.mathworks.mvm.exec;

public class MvmException extends Exception {
    public MvmException(String message) {
        super(message);
    }

    public MvmException(String message, StackTraceElement[] frames) {
        super(message);
        setStackTrace(frames);
    }
}

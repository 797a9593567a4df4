/*
 * Records I/O failures reported while logging and, once loggingFinished is called, shows one error
 * message if any failure occurred; each instance is meant for a single logging run.
 */
package com.mathworks.project.impl.logui;

import com.mathworks.util.Log;

import java.io.IOException;

public abstract class LogFileErrorHandler {
    private boolean fErrorOccurred = false;
    private boolean fFinished = false;

    public void errorEncountered(IOException e) {
        // The assertion rejects calls after loggingFinished; with assertions disabled, a reused
        // instance keeps its earlier error flag.
        assert !fFinished : "Reusing " + getClass().getName();
        fErrorOccurred = true;
        Log.logException(e);
    }

    public void loggingFinished() {
        assert !fFinished : "Reusing " + getClass().getName();
        if (fErrorOccurred) {
            showErrorMessage();
        }

        fFinished = true;
    }

    protected abstract void showErrorMessage();
}

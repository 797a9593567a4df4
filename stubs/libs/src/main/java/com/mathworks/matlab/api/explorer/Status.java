/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the progress of an action. */
package com.mathworks.matlab.api.explorer;

public interface Status {
    /**
     * Runs the runnable once the action has completed or was cancelled; at once when it already has.
     */
    void addCompletionOrCancellationRunnable(Runnable runnable);
}

package com.mathworks.project.impl.engine;

import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;

/**
 * A command status object that ignores all events.
 */
final class CommandStatusNullImpl implements CommandStatus {
    /**
     * Creates a new null CommandStatus.
     */
    public CommandStatusNullImpl() { }

    /**
     * {@inheritDoc}
     */
    public void canceled() { }

    /**
     * {@inheritDoc}
     */
    public void finished() { }

    /**
     * {@inheritDoc}
     */
    public void failed(final CommandExecutionException aException) {}

    /**
     * {@inheritDoc}
     */
    public void printErrorLine(final String aLine) { }

    /**
     * {@inheritDoc}
     */
    public void printOutputLine(final String aLine) { }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasFailed() {
        // Exceptions passed to failed() are dropped, so callers testing hasFailed() always carry
        // on.
        return false; // No-op status never fails.
    }
}

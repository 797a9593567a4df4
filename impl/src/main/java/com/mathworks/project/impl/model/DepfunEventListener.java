package com.mathworks.project.impl.model;

/**
 * Implementations receive one event per finished asynchronous analysis.
 */
public interface DepfunEventListener {
    /**
     * Processes a completion event for asynchronous Depfun analyses.
     * The event carries error data along with additional analysis data.
     */    
    void depfunCompleted(final DepfunEvent event);
}

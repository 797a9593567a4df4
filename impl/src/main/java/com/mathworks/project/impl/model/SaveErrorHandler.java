package com.mathworks.project.impl.model;

import java.io.IOException;

/**
 *  Callback to handle the case that saving a project failed.
 */
public interface SaveErrorHandler {
    
    /**
     * Receives the project whose save failed and the IOException that caused it.
     */
    public void saveFailed(Project project, IOException ioe);

    /**
     * Receives the project that was saved.
     */
    public void saveSuccessful(Project project);
}

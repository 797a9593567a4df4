/*
 * Callback signalling that the analyzable files changed. The listener must re-query the fileset to
 * see the new files.
 */
package com.mathworks.project.impl.model;

public interface AnalyzableFilesChangedListener {
    void analyzableFilesChanged();
}

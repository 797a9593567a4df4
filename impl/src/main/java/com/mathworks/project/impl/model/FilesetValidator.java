/*
 * Base for checkers that work out invalid files in a FileSetInstance; subclasses supply
 * determineInvalidFiles and cancel. It holds an optional error handler, the listeners that are
 * passed a file collection by firePostActionForInvalidFiles, and the error data gathered during
 * the last analysis.
 */
package com.mathworks.project.impl.model;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class FilesetValidator {
    /**
     * Null until clearOutErrorData first runs, so a subclass must clear it before calling
     * addErrorData or getErrorDataFromLastValidation.
     */
    private List<AnalysisErrorData> fErrorDataFromLastAnalysis;
    private List<FilesetValidationListener> fFilesetValidationListeners = new LinkedList<FilesetValidationListener>();
    private FilesetErrorHandler fFilesetErrorHandler;

    public FilesetValidator(@Nullable FilesetErrorHandler errorHandler) {
        fFilesetErrorHandler = errorHandler;
    }

    protected FilesetErrorHandler getErrorHandler() {
        return fFilesetErrorHandler;
    }

    public void addFilesetValidationListener(FilesetValidationListener listener) {
        fFilesetValidationListeners.add(listener);
    }

    protected void firePostActionForInvalidFiles(Collection<File> customFiles) {
        for (FilesetValidationListener listener : fFilesetValidationListeners) {
            listener.postActionForInvalidFiles(customFiles);
        }
    }

    public abstract void determineInvalidFiles(FileSetInstance fileset);

    public abstract void cancel();

    protected void clearOutErrorData() {
        fErrorDataFromLastAnalysis = new LinkedList<AnalysisErrorData>();
    }

    protected void addErrorData(AnalysisErrorData errorData) {
        fErrorDataFromLastAnalysis.add(errorData);
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    protected List<AnalysisErrorData> getErrorDataFromLastValidation() {
        return new LinkedList<AnalysisErrorData>(fErrorDataFromLastAnalysis);
    }

    public void removeFilesetValidationListener(FilesetValidationListener listener) {
        fFilesetValidationListeners.remove(listener);
    }
}

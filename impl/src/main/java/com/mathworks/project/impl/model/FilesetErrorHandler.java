/*
 * Callback interface through which analysis error data is handed over for showing.
 */
package com.mathworks.project.impl.model;

public interface FilesetErrorHandler {
    void showErrors(AnalysisErrorData analysisErrorData);
}

/*
 * Collects analysis error messages in insertion order. Callers can only add a message or ask
 * whether any messages were recorded.
 */
package com.mathworks.project.impl.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects error messages found during analysis.
 */
public class AnalysisErrorData {
    private List<String> fErrorMessages = new LinkedList<String>();

    public void addErrorMessage(String message) {
        fErrorMessages.add(message);
    }

    public boolean isEmpty() {
        return fErrorMessages.isEmpty();
    }
}

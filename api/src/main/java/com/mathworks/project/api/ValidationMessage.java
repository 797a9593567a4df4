package com.mathworks.project.api;

/**
 * A validation result: its severity, its text, and the key of the param it concerns (null when none).
 */
public final class ValidationMessage {
    private final Severity fSeverity;
    private final String fText;
    private final String fParamKey;

    public ValidationMessage(Severity severity, String text) {
        this(severity, text, null);
    }

    public ValidationMessage(Severity severity, String text, String paramKey) {
        fSeverity = severity;
        fText = text;
        fParamKey = paramKey;
    }

    public Severity getSeverity() {
        return fSeverity;
    }

    public String getText() {
        return fText;
    }

    public String getParamKey() {
        return fParamKey;
    }
}

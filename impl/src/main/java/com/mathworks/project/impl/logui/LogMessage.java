/*
 * Immutable pairing of one log line with its LogMessageType; BuildProgressTextArea's display
 * chooses the style from the type's name.
 */
package com.mathworks.project.impl.logui;

public final class LogMessage {

    private final String fLine;
    private final LogMessageType fType;

    public LogMessage(final String line, final LogMessageType type) {
        fLine = line;
        fType = type;
    }

    public String getLine() {
        return fLine;
    }

    public LogMessageType getType() {
        return fType;
    }

}

/*
 * Kinds of log line; the names must match BuildProgressTextArea's MessageType constants.
 */
package com.mathworks.project.impl.logui;

public enum LogMessageType {
    COMMAND,
    OUTPUT,
    ERROR
}

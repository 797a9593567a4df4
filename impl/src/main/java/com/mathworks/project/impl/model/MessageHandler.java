package com.mathworks.project.impl.model;

/**
 * Shows a message to the user and returns the chosen option. Message types: 0 error, 1
 * information, 2 warning, 3 question. Option types: 0 yes/no, 1 yes/no/cancel, 2 ok/cancel.
 */
public interface MessageHandler {

    int showMessage(int messageType, String title, String message, int optionType);

    int showMessage(int messageType, String title, String message, Object[] options, Object defaultOption);
}

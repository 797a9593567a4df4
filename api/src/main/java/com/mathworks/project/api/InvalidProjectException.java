package com.mathworks.project.api;

import java.util.List;

/**
 * A project failed validation. The message, shown to the user as it is, lists the texts of the
 * error messages, one a line.
 */
public class InvalidProjectException extends Exception {
    public InvalidProjectException(List<ValidationMessage> messages) {
        super(errorTexts(messages));
    }

    private static String errorTexts(List<ValidationMessage> messages) {
        StringBuilder text = new StringBuilder();
        for (ValidationMessage message : messages) {
            if (message.getSeverity() == Severity.ERROR) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(message.getText());
            }
        }
        return text.toString();
    }
}

/*
 * Shows modal dialogs parented to one fixed component and returns the dialog's result. Both
 * interface overloads forward to the six-argument showMessage, which maps the handler's message
 * and option codes to JOptionPane constants and wraps long text in HTML. With no options array it
 * shows a confirm dialog; otherwise an option dialog with custom buttons.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.impl.util.StringUtils;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JOptionPane;

public class PopupMessageHandler implements UIMessageHandler {
    /**
     * Parent of every dialog and source of the width and font used to measure messages;
     * showMessage dereferences it, so it must not be null.
     */
    private Component fComponent;

    public PopupMessageHandler(Component comp) {
        fComponent = comp;
    }

    @Override
    public Component getParentComponent() {
        return fComponent;
    }

    /**
     * Codes 0 to 3 map to error, information, warning and question; any other code gives a plain
     * message.
     */
    private static int convertMessageType(int messageType) {
        switch (messageType) {
            case 0:
                return JOptionPane.ERROR_MESSAGE;

            case 1:
                return JOptionPane.INFORMATION_MESSAGE;

            case 2:
                return JOptionPane.WARNING_MESSAGE;

            case 3:
                return JOptionPane.QUESTION_MESSAGE;
        }

        return JOptionPane.PLAIN_MESSAGE;
    }

    /**
     * Codes are not in JOptionPane order: 2 is OK/Cancel, 1 is Yes/No/Cancel, 0 is Yes/No;
     * anything else, including -1, gives the default option.
     */
    private static int convertOptionType(int optionType) {
        switch (optionType) {
            case 2:
                return JOptionPane.OK_CANCEL_OPTION;

            case 1:
                return JOptionPane.YES_NO_CANCEL_OPTION;

            case 0:
                return JOptionPane.YES_NO_OPTION;
        }

        return JOptionPane.DEFAULT_OPTION;
    }

    @Override
    public int showMessage(int messageType, String title, String message, int optionType) {
        return showMessage(title, message, messageType, optionType, null, null);
    }

    @Override
    public int showMessage(int messageType, String title, String message, Object[] options, Object defaultOption) {
        // The -1 becomes DEFAULT_OPTION, since the options array supplies the buttons.
        return showMessage(title, message, messageType, -1, options, defaultOption);
    }

    public int showMessage(String title, String message, int messageType, int optionType, Object[] options, Object defaultOption) {
        int option = convertOptionType(optionType);
        int mtype = convertMessageType(messageType);

        // Wrap long text in HTML
        int maxWidth = (int) (fComponent.getPreferredSize().width * 0.4f);
        FontMetrics fontMetrics = fComponent.getFontMetrics(fComponent.getFont());
        // The limit is 40% of the component's preferred width: at 500 pixels, a message wider than
        // 200 pixels in the component's font is wrapped, while shorter ones stay plain text.
        if (fontMetrics.stringWidth(message) > maxWidth) {
            message = StringUtils.getHTMLDivWordWrapByPixel("<p style=\"line-height: 220%\">" + message + "</p>", maxWidth);
            // HTML would collapse newlines and tabs, so they become line breaks and four
            // non-breaking spaces.
            message = message.replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
        }

        int result;

        if (options == null) {
            result = MJOptionPane.showConfirmDialog(fComponent, message, title, option, mtype);
        } else {
            result = MJOptionPane.showOptionDialog(fComponent, message, title, option, mtype, null, options, defaultOption);
        }
        return result;
    }
}

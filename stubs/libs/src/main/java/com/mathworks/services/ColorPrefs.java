/* Stand-in for the host program's preferences (com.mathworks.services): the preferred text colours, the look and feel's text field colours. */
package com.mathworks.services;

import java.awt.Color;

import javax.swing.UIManager;

public final class ColorPrefs {
    private ColorPrefs() {
    }

    public static Color getBackgroundColor() {
        Color color = UIManager.getColor("TextField.background");
        return color != null ? color : Color.WHITE;
    }

    public static Color getTextColor() {
        Color color = UIManager.getColor("TextField.foreground");
        return color != null ? color : Color.BLACK;
    }
}

/*
 * Stand-in for the maker's library: the font of the platform's user interface, as the look and feel
 * gives it to labels.
 */
package com.mathworks.mwswing;

import java.awt.Font;

import javax.swing.UIManager;

public final class FontUtils {

    private FontUtils() {
    }

    public static Font getSystemUIFont() {
        final Font font = UIManager.getFont("Label.font");
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }
}

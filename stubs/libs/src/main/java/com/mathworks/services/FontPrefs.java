/*
 * Stand-in for the host program's preferences (com.mathworks.services): the preferred fonts. The
 * stand-in has no font preference of its own: the text font is the look and feel's label font, the
 * code font a monospaced one, and neither ever changes.
 */
package com.mathworks.services;

import java.awt.Font;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIManager;

public final class FontPrefs {
    private static final CopyOnWriteArrayList<FontListener> sTextFontListeners = new CopyOnWriteArrayList<FontListener>();

    private FontPrefs() {
    }

    public static void addTextFontListener(FontListener listener) {
        sTextFontListeners.add(listener);
    }

    public static void removeTextFontListener(FontListener listener) {
        sTextFontListeners.remove(listener);
    }

    public static Font getTextFont() {
        Font font = UIManager.getFont("Label.font");
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }

    public static boolean isTextFontSystemFont() {
        return true;
    }

    public static Font getCodeFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }
}

/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.util): gives a component the host's preferred colours and font (com.mathworks.services). */
package com.mathworks.mlwidgets.explorer.util;

import com.mathworks.services.ColorPrefs;
import com.mathworks.services.FontPrefs;

import java.awt.Font;

import javax.swing.JComponent;

public final class PrefUtils {
    private PrefUtils() {
    }

    public static void manageTextColor(JComponent component) {
        component.setForeground(ColorPrefs.getTextColor());
    }

    /**
     * The given font, or the preferred text font when none is given.
     */
    public static void manageFonts(JComponent component, Font font) {
        component.setFont(font != null ? font : FontPrefs.getTextFont());
    }

    public static void manageBackgroundColor(JComponent component) {
        component.setBackground(ColorPrefs.getBackgroundColor());
    }
}

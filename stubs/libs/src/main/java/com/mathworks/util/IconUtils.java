/* Stand-in for the maker's utility library (com.mathworks.util): icon scaling. */
package com.mathworks.util;

import java.awt.Image;

import javax.swing.ImageIcon;

public final class IconUtils {
    private IconUtils() {
    }

    public static ImageIcon createScaledIcon(ImageIcon icon, int width, int height) {
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }
}

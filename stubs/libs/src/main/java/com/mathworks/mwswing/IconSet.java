/*
 * Stand-in for the maker's library: the size variants of one icon. It shows the smallest variant.
 */
package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class IconSet implements Icon {

    private final Icon fIcon;

    public IconSet(Icon[] variants) {
        Icon smallest = variants[0];
        for (Icon variant : variants) {
            if (variant.getIconWidth() < smallest.getIconWidth()) {
                smallest = variant;
            }
        }
        fIcon = smallest;
    }

    public int getIconWidth() {
        return fIcon.getIconWidth();
    }

    public int getIconHeight() {
        return fIcon.getIconHeight();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        fIcon.paintIcon(c, g, x, y);
    }
}

/*
 * Stand-in for the maker's library: the toolstrip's icon set. The images are blank (transparent)
 * placeholders of the size the name says.
 */
package com.mathworks.toolstrip.plaf;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum ToolstripIcons {
    SHADOW_24(24);

    private final Icon fIcon;

    ToolstripIcons(int size) {
        fIcon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    public Icon getIcon() {
        return fIcon;
    }
}

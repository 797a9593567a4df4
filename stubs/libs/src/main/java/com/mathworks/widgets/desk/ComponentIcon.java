/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): icons for kinds of toolbar components, drawn here. */
package com.mathworks.widgets.desk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum ComponentIcon {
    COMBO_BOX;

    private Icon fIcon;

    /**
     * A 16x16 combo box: a field with a drop-down arrow.
     */
    public synchronized Icon getIcon() {
        if (fIcon == null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 4, 15, 8);
            g.setColor(Color.GRAY);
            g.drawRect(0, 4, 15, 8);
            g.drawLine(10, 4, 10, 12);
            g.setColor(Color.BLACK);
            g.fillPolygon(new int[] {11, 15, 13}, new int[] {7, 7, 10}, 3);
            g.dispose();
            fIcon = new ImageIcon(image);
        }
        return fIcon;
    }
}

/*
 * Paints the button icon centered horizontally in the work area, with a toolstrip shadow drawn
 * first beneath it; subclasses supply only the spacer.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.project.impl.settingsui.TextFormatButton;
import com.mathworks.toolstrip.plaf.ToolstripIcons;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public abstract class ShadowButtonUI extends ButtonUI {

    /**
     * Paints the icon button with a shadow.
     *
     * @param g2
     *            current graphics.
     * @param b
     *            current button.
     * @param workRect
     *            -
     */
    protected void paintContent(Graphics2D g2, AbstractButton b, Rectangle workRect) {
        Icon icon = b.getIcon();
        assert icon != null;
        drawIconWithShadow(g2, b, icon, workRect.x + (workRect.width - icon.getIconWidth()) / 2, workRect.y + getSpacer());
    }

    private static void drawIconWithShadow(Graphics2D g2, AbstractButton b, Icon icon, int x, int y) {
        // Text format buttons get no shadow; for the others the shadow is centered under the icon
        // with its vertical middle on the icon's bottom edge, and the icon is drawn over its upper
        // half, e.g. an icon at y 7 that is 24 high with a shadow 8 high puts the shadow top at
        // 27.
        if ( !(b instanceof TextFormatButton) ) {
            Icon shadow = ToolstripIcons.SHADOW_24.getIcon();
            shadow.paintIcon(b, g2, x + (icon.getIconWidth() - shadow.getIconWidth()) / 2,
                            y + icon.getIconHeight() - shadow.getIconHeight() / 2);
        }
        icon.paintIcon(b, g2, x, y);
    }
}

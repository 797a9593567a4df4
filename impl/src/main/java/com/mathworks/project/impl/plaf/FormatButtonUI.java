/*
 * Plain icon button UI: one shared instance is returned for every button, and the icon is drawn
 * centered horizontally in the work area, a resolution-scaled gap below its top.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.util.ResolutionUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

public class FormatButtonUI extends ButtonUI {
    private static final ButtonUI FORMAT_BUTTON_UI = new FormatButtonUI();
 
    /**
     * Scaled through ResolutionUtils, so both the preferred size and the icon offset follow screen
     * resolution.
     */
    private final static int GAP = ResolutionUtils.scaleSize(5);

    public static ButtonUI createUI(final JComponent c) {
        return FORMAT_BUTTON_UI;
    }

    /**
     * Paints the pure icon button.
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
        // Example: a work area at x 0 that is 34 wide, with a 24-wide icon, puts the icon at x 5
        // and at the top of the area plus the gap.
        icon.paintIcon(b, g2, workRect.x + (workRect.width - icon.getIconWidth()) / 2, workRect.y + getSpacer());
    }

    protected int getSpacer() {
        return GAP;
    }
}

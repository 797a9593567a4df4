/*
 * Paints a navigation bar in two steps: paintBackground fills the whole bar, then paintButton
 * draws each button's highlight, icon and label on top. Window focus picks between two colour sets
 * for the bar and the selected highlight, and the button flags choose which highlight is drawn, if
 * any. The painter keeps no state beyond constant colours, so one instance can serve many bars.
 */
package com.mathworks.project.impl.settingsui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Painter of a navigation bar for the look and feel of the other platforms: a light bar with a
 * line at the bottom, and rounded highlights behind the selected, hovered and pressed buttons.
 */
public final class DefaultNavigationBarPainter implements NavigationBarPainter {
    private static final Color BACKGROUND_TOP = new Color(0xfc, 0xfc, 0xfc);
    private static final Color BACKGROUND_BOTTOM = new Color(0xe8, 0xec, 0xf2);
    private static final Color UNFOCUSED_BACKGROUND_TOP = new Color(0xfa, 0xfa, 0xfa);
    private static final Color UNFOCUSED_BACKGROUND_BOTTOM = new Color(0xf0, 0xf0, 0xf0);
    private static final Color BORDER_COLOR = new Color(0xa0, 0xa0, 0xa0);
    private static final Color SELECTED_FILL = new Color(0xcc, 0xe4, 0xf7);
    private static final Color SELECTED_BORDER = new Color(0x7d, 0xa2, 0xce);
    private static final Color UNFOCUSED_SELECTED_FILL = new Color(0xe0, 0xe0, 0xe0);
    private static final Color UNFOCUSED_SELECTED_BORDER = new Color(0xb0, 0xb0, 0xb0);
    private static final Color HOVER_FILL = new Color(0xe5, 0xf1, 0xfb);
    private static final Color HOVER_BORDER = new Color(0xa8, 0xc8, 0xe8);
    private static final Color PRESSED_FILL = new Color(0xb8, 0xd6, 0xf0);

    /**
     * The last pixel row is kept for the border line, as in MacNavigationBarPainter.
     */
    public void paintBackground(Graphics2D g2d, Rectangle2D bounds, boolean windowFocused) {
        final int width = (int) bounds.getWidth();
        final int height = (int) bounds.getHeight();
        if (windowFocused) {
            g2d.setPaint(new GradientPaint(0, 0, BACKGROUND_TOP, 0, height - 1, BACKGROUND_BOTTOM));
        } else {
            g2d.setPaint(new GradientPaint(0, 0, UNFOCUSED_BACKGROUND_TOP, 0, height - 1, UNFOCUSED_BACKGROUND_BOTTOM));
        }
        // Fills one row short of the full height; for a height of 50 the gradient covers rows 0 to
        // 48 and the line takes row 49.
        g2d.fillRect(0, 0, width, height - 1);
        g2d.setColor(BORDER_COLOR);
        g2d.drawLine(0, height - 1, width, height - 1);
    }

    /**
     * The icon is painted 6 pixels from the top at iconCenter, and the text is centred in the
     * button below it. A pressed button shows the darker icon.
     */
    public void paintButton(Graphics2D g2d,
                            String text,
                            Icon icon,
                            Icon darkIcon,
                            int iconCenter,
                            Rectangle2D bounds,
                            int extraSpace,
                            boolean windowFocused,
                            boolean selected,
                            boolean hover,
                            boolean pressed) {
        final Color fill;
        final Color border;
        // Pressed is tested first, so a pressed button gets the pressed fill and the focused
        // selected border even when it is also selected or the window is unfocused.
        if (pressed) {
            fill = PRESSED_FILL;
            border = SELECTED_BORDER;
        } else if (selected) {
            fill = windowFocused ? SELECTED_FILL : UNFOCUSED_SELECTED_FILL;
            border = windowFocused ? SELECTED_BORDER : UNFOCUSED_SELECTED_BORDER;
        } else if (hover) {
            fill = HOVER_FILL;
            border = HOVER_BORDER;
        } else {
            // With no state set, no highlight is drawn and only the icon and text appear.
            fill = null;
            border = null;
        }

        if (fill != null) {
            // The previous antialiasing hint is saved and restored afterwards, so smoothing
            // applies only to the rounded highlight.
            final Object antialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Inset one pixel at top and left and shrunk so the outline stays inside; for 80 by 60
            // bounds the face is 77 by 56 with corner arcs of 6.
            final RoundRectangle2D face = new RoundRectangle2D.Double(bounds.getX() + 1, bounds.getY() + 1,
                    bounds.getWidth() - 3, bounds.getHeight() - 4, 6, 6);
            g2d.setColor(fill);
            g2d.fill(face);
            g2d.setColor(border);
            g2d.draw(face);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }

        // Without a dark icon, a pressed button falls back to the normal icon.
        if (pressed && darkIcon != null) {
            darkIcon.paintIcon(null, g2d, iconCenter, 6);
        } else {
            icon.paintIcon(null, g2d, iconCenter, 6);
        }

        final FontMetrics metrics = g2d.getFontMetrics();
        g2d.setColor(Color.BLACK);
        // The baseline is 4 pixels under the icon plus the font ascent; with a 32 pixel icon and
        // ascent 12 it is 6 + 32 + 4 + 12 = 54. The x offset is half of extraSpace from the
        // button's left, and the y does not add the button's own y.
        g2d.drawString(text, (int) bounds.getX() + extraSpace / 2, 6 + icon.getIconHeight() + 4 + metrics.getAscent());
    }
}

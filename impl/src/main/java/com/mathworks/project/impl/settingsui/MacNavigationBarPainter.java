/*
 * Paints a Mac-style navigation bar: a background strip across the whole bar and, for each button,
 * an optional selection fill plus its icon and caption. Every shade comes from static fields that
 * pick one of two colours when the class loads, according to isLion(), which reads the os.version
 * system property. paintBackground fills the area under the buttons, and paintButton draws one
 * button inside its bounds. paintButton chooses among a focused-selected, an unfocused-selected
 * and an unselected look from the foreground flag and the selection state. Neither method keeps
 * state between calls, but each leaves the paint or colour it set on the Graphics2D it was handed.
 */
package com.mathworks.project.impl.settingsui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

import javax.swing.Icon;

/**
 * Painter of a navigation bar for the Mac look and feel
 */
public final class MacNavigationBarPainter implements NavigationBarPainter {
    /**
     * Each colour field below calls isLion() on its own while the class initialises, and the
     * chosen shade is fixed from then on, so a later change to os.version has no effect.
     */
    private static final Color MAC_SELECTED_MAIN_LIGHT = isLion() ? new Color(0xda, 0xda, 0xda) :
                                                                    new Color(0xc4, 0xc4, 0xc4);
    private static final Color MAC_SELECTED_MAIN_DARK = isLion() ? new Color(0xa9, 0xa9, 0xa9) :
                                                                   new Color(0x9f, 0x9f, 0x9f);
    private static final Color MAC_SELECTED_INNER_RIM_LIGHT = isLion() ? new Color(0xd9, 0xd9, 0xd9) :
                                                                         new Color(0xc3, 0xc3, 0xc3);
    private static final Color MAC_SELECTED_INNER_RIM_DARK = isLion() ? new Color(0x9a, 0x9a, 0x9a) :
                                                                        new Color(0x89, 0x89, 0x89);
    private static final Color MAC_SELECTED_OUTER_RIM_LIGHT = isLion() ? new Color(0xd7, 0xd7, 0xd7) :
                                                                         new Color(0xc2, 0xc2, 0xc2);
    private static final Color MAC_SELECTED_OUTER_RIM_DARK = isLion() ? new Color(0x6e, 0x6e, 0x6e) :
                                                                        new Color(0x65, 0x65, 0x65);
    private static final Color MAC_UNFOCUSED_SELECTED_MAIN_LIGHT = isLion() ? new Color(0xf2, 0xf2, 0xf2) :
                                                                              new Color(0xe3, 0xe3, 0xe3);
    private static final Color MAC_UNFOCUSED_SELECTED_MAIN_DARK = isLion() ? new Color(0xd4, 0xd4, 0xd4) :
                                                                             new Color(0xca, 0xca, 0xca);
    private static final Color MAC_UNFOCUSED_SELECTED_INNER_RIM_LIGHT = isLion() ? new Color(0xef, 0xef, 0xef) :
                                                                                    new Color(0xe4, 0xe4, 0xe4);
    private static final Color MAC_UNFOCUSED_SELECTED_INNER_RIM_DARK = isLion() ? new Color(0xc9, 0xc9, 0xc9) :
                                                                                   new Color(0xc0, 0xc0, 0xc0);
    private static final Color MAC_UNFOCUSED_SELECTED_OUTER_RIM_LIGHT = isLion() ? new Color(0xf2, 0xf2, 0xf2) :
                                                                                    new Color(0xe1, 0xe1, 0xe1);
    private static final Color MAC_UNFOCUSED_SELECTED_OUTER_RIM_DARK = isLion() ? new Color(0xb0, 0xb0, 0xb0) :
                                                                                   new Color(0xaa, 0xaa, 0xaa);
    private static final Color MAC_BACKGROUND_TOP = isLion() ? new Color(0xd6, 0xd6, 0xd6) :
                                                               new Color(0xc8, 0xc8, 0xc8);
    private static final Color MAC_BACKGROUND_BOTTOM = isLion() ? new Color(0xb2, 0xb2, 0xb2) :
                                                                  new Color(0xa7, 0xa7, 0xa7);
    /**
     * The border and glow colours do not depend on isLion(); the border is the one-pixel line
     * under the bar, and the glow sits behind the caption of a pressed button.
     */
    private static final Color MAC_BORDER_COLOR = new Color(0x51, 0x51, 0x51);
    private static final Color MAC_UNFOCUSED_BACKGROUND_TOP = isLion() ? new Color(0xf3, 0xf3, 0xf3) :
                                                                         new Color(0xe7, 0xe7, 0xe7);
    private static final Color MAC_UNFOCUSED_BACKGROUND_BOTTOM = isLion() ? new Color(0xe1, 0xe1, 0xe1) :
                                                                            new Color(0xd8, 0xd8, 0xd8);
    private static final Color MAC_GLOW_COLOR = new Color(0xc6, 0xc6, 0xc6);

    /**
     * Only the width and height of buttonBounds are used, and drawing starts at (0,0) of the
     * current graphics coordinates. With width 200 and height 30, the gradient runs from y 0 to
     * 29, the rectangle is 200×29 and covers rows 0–28, and the border is drawn on row 29. The
     * casts truncate, so a height of 30.9 behaves as 30.
     */
    public void paintBackground(Graphics2D g2d, Rectangle2D buttonBounds, boolean applicationIsInForeground) {
        // The focused pair of background shades is used while the application is in the
        // foreground, and the UNFOCUSED pair otherwise.
        if (applicationIsInForeground) {
            g2d.setPaint(new GradientPaint(0, 0, MAC_BACKGROUND_TOP, 0, (int)buttonBounds.getHeight() - 1, MAC_BACKGROUND_BOTTOM));
        } else {
            g2d.setPaint(new GradientPaint(0, 0, MAC_UNFOCUSED_BACKGROUND_TOP, 0, (int)buttonBounds.getHeight() - 1, MAC_UNFOCUSED_BACKGROUND_BOTTOM));
        }
        g2d.fillRect(0, 0, (int)buttonBounds.getWidth(), (int)buttonBounds.getHeight() - 1);
        // The border is drawn last so it lands on the one row the fill left uncovered.
        g2d.setColor(MAC_BORDER_COLOR);
        g2d.drawLine(0, (int)buttonBounds.getHeight() - 1, (int)buttonBounds.getWidth(), (int)buttonBounds.getHeight() - 1);
    }

    /**
     * Draws one button. buttonBounds gives its position and size, offsetX gives the icon's x, and
     * currentOffset gives the caption's extra indent, which is halved before use. Only a selected
     * button gets a fill; the icon and caption are drawn in every state.
     */
    public void paintButton(Graphics2D g2d,
                            String text,
                            Icon activeIcon,
                            Icon inactiveIcon,
                            int offsetX,
                            Rectangle2D buttonBounds,
                            int currentOffset,
                            boolean applicationIsInForeground,
                            boolean isSelected,
                            boolean isHovered,
                            boolean isPressed) {

        // Each rim strip is one pixel wide, starts at y = 2 and is 4 pixels shorter than the
        // button, so it stops 2 pixels from the top and the bottom. With x = 100, width 80 and
        // height 30, bottomLeft is column 100, topLeft 101, topRight 178 and bottomRight 179, and
        // each covers rows 2 to 27.
        Rectangle2D.Double topLeft = new Rectangle2D.Double(buttonBounds.getX() + 1, 2, 1, buttonBounds.getHeight() - 4);
        Rectangle2D.Double topRight = new Rectangle2D.Double(buttonBounds.getX() + buttonBounds.getWidth() - 2, 2, 1, buttonBounds.getHeight() - 4);
        Rectangle2D.Double bottomLeft = new Rectangle2D.Double(buttonBounds.getX(), 2, 1, buttonBounds.getHeight() - 4);
        Rectangle2D.Double bottomRight = new Rectangle2D.Double(buttonBounds.getX() + buttonBounds.getWidth() - 1, 2, 1, buttonBounds.getHeight() - 4);

        // The full-bounds fill is painted first and the rim strips over it. The inner columns
        // (topLeft, topRight) get the inner-rim colours, and the outermost columns (bottomLeft,
        // bottomRight) get the outer-rim colours. Every fill passes its shades in light, dark,
        // dark, light order.
        if (isSelected) {
            if (applicationIsInForeground) {
                SettingsPaintingUtils.gradientFill(g2d,
                                                   buttonBounds,
                                                   MAC_SELECTED_MAIN_LIGHT,
                                                   MAC_SELECTED_MAIN_DARK,
                                                   MAC_SELECTED_MAIN_DARK,
                                                   MAC_SELECTED_MAIN_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   topLeft,
                                                   MAC_SELECTED_INNER_RIM_LIGHT,
                                                   MAC_SELECTED_INNER_RIM_DARK,
                                                   MAC_SELECTED_INNER_RIM_DARK,
                                                   MAC_SELECTED_INNER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   topRight,
                                                   MAC_SELECTED_INNER_RIM_LIGHT,
                                                   MAC_SELECTED_INNER_RIM_DARK,
                                                   MAC_SELECTED_INNER_RIM_DARK,
                                                   MAC_SELECTED_INNER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   bottomLeft,
                                                   MAC_SELECTED_OUTER_RIM_LIGHT,
                                                   MAC_SELECTED_OUTER_RIM_DARK,
                                                   MAC_SELECTED_OUTER_RIM_DARK,
                                                   MAC_SELECTED_OUTER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   bottomRight,
                                                   MAC_SELECTED_OUTER_RIM_LIGHT,
                                                   MAC_SELECTED_OUTER_RIM_DARK,
                                                   MAC_SELECTED_OUTER_RIM_DARK,
                                                   MAC_SELECTED_OUTER_RIM_LIGHT);
            } else {
                // The unfocused branch repeats the same five fills in the same order with the
                // UNFOCUSED colour set.
                SettingsPaintingUtils.gradientFill(g2d,
                                                   buttonBounds,
                                                   MAC_UNFOCUSED_SELECTED_MAIN_LIGHT,
                                                   MAC_UNFOCUSED_SELECTED_MAIN_DARK,
                                                   MAC_UNFOCUSED_SELECTED_MAIN_DARK,
                                                   MAC_UNFOCUSED_SELECTED_MAIN_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   topLeft,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_LIGHT,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   topRight,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_LIGHT,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_INNER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   bottomLeft,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_LIGHT,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_LIGHT);
                SettingsPaintingUtils.gradientFill(g2d,
                                                   bottomRight,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_LIGHT,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_DARK,
                                                   MAC_UNFOCUSED_SELECTED_OUTER_RIM_LIGHT);
            }

        }

        // A pressed button shows inactiveIcon and any other shows activeIcon. Both are painted
        // with no component, at x = offsetX and y = 4.
        if (isPressed) {
            inactiveIcon.paintIcon(null, g2d, offsetX, 4);
        } else {
            activeIcon.paintIcon(null, g2d, offsetX, 4);
        }
        
        // The caption baseline is 4 + icon height + 4 + ascent, so an icon height of 32 and an
        // ascent of 12 give y = 52. The height always comes from activeIcon, even when
        // inactiveIcon was painted. The x is the bounds x plus currentOffset / 2 in integer
        // division, so 100 and 7 give 103.
        FontMetrics mets = g2d.getFontMetrics();
        if (isPressed) {
            // When pressed, the caption is first drawn in the glow colour half a pixel lower
            // through the float drawString. The black caption is then drawn over it at the integer
            // baseline, leaving a thin glow edge below the text.
            g2d.setColor(MAC_GLOW_COLOR);
            g2d.drawString(text, (int)buttonBounds.getX() + currentOffset / 2, 4 + activeIcon.getIconHeight() + 4 + mets.getAscent() + 0.5f);
        }
        g2d.setColor(Color.BLACK);
        g2d.drawString(text, (int)buttonBounds.getX() + currentOffset / 2, 4 + activeIcon.getIconHeight() + 4 + mets.getAscent());
    }
    
    /**
     * Returns true when the first number of os.version is above 10, or otherwise when the second
     * number is at least 7. "10.6.8" gives 10 then 6, so false; "10.7.5" gives true; "11.2"
     * returns on the first number alone. The second-number test runs for any first number of 10 or
     * below. A missing property, a non-numeric part, or a version such as "10" with no second part
     * throws inside the try and yields false.
     */
    private static boolean isLion() {
        try {
            String versionString = System.getProperty("os.version");
            StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
            if (Integer.parseInt(tokenizer.nextToken()) > 10) {
                // Mac OS X VERSION: 11.X
                return true;
            } else { // == 10 == Mac OS X VERSION: 10.X
                return Integer.parseInt(tokenizer.nextToken()) >= 7;
            }
        } catch (Exception e) {
            return false;
        }
    }
}

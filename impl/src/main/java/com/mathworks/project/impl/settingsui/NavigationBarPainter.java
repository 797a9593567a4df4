package com.mathworks.project.impl.settingsui;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * Draws the bar for one platform look. The bar calls paintBackground once per paint and
 * paintButton for each visible element.
 */
public interface NavigationBarPainter {

    /**
     * Bounds cover the whole bar starting at 0,0.
     */
    public void paintBackground(Graphics2D g2, Rectangle2D bounds, boolean windowFocused);

    /**
     * @param g2
     *            Graphics object to paint to.
     * @param text
     *            The text for the button.
     * @param icon
     *            The icon for the button
     * @param darkIcon
     *            A darker version of the icon.
     * @param iconCenter
     *            The x position at which the icon for this button is painted.
     * @param bounds
     *            The bounds for the button.
     * @param extraSpace
     *            The extra space added to the text width of the button.
     * @param windowFocused
     *            True if the window is focused.
     * @param selected
     *            True if this button should render as the selected one.
     * @param hover
     *            True if the cursor is over this button.
     * @param pressed
     *            True if this button is pressed and the cursor is over it.
     */
    public void paintButton(Graphics2D g2, String text, Icon icon, Icon darkIcon, int iconCenter, Rectangle2D bounds, int extraSpace, boolean windowFocused,
            boolean selected, boolean hover, boolean pressed);
}

/*
 * Stand-in for the maker's library: icons made from other icons (a faded copy, an icon with a badge).
 */
package com.mathworks.mwswing;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconUtils {

    private static final float GHOST_ALPHA = 0.4f;

    private IconUtils() {
    }

    /**
     * The icon painted at reduced opacity.
     */
    public static Icon createGhostedIcon(Icon icon) {
        final BufferedImage image = newImage(icon.getIconWidth(), icon.getIconHeight());
        final Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, GHOST_ALPHA));
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * The base icon with the badge drawn over it at (x, y), scaled to width x height.
     */
    public static Icon createBadgedIcon(Icon base, Icon badge, int x, int y, int width, int height) {
        final BufferedImage image = newImage(base.getIconWidth(), base.getIconHeight());
        final Graphics2D g = image.createGraphics();
        base.paintIcon(null, g, 0, 0);
        final BufferedImage badgeImage = newImage(badge.getIconWidth(), badge.getIconHeight());
        final Graphics2D badgeGraphics = badgeImage.createGraphics();
        badge.paintIcon(null, badgeGraphics, 0, 0);
        badgeGraphics.dispose();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(badgeImage, x, y, width, height, null);
        g.dispose();
        return new ImageIcon(image);
    }

    private static BufferedImage newImage(int width, int height) {
        return new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
    }
}

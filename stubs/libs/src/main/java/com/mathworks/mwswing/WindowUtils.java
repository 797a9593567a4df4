/*
 * Stand-in for the maker's library: window placement on the screens (their usable parts, without task
 * bars and docks).
 */
package com.mathworks.mwswing;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public final class WindowUtils {

    private WindowUtils() {
    }

    public static void centerWindowOnParent(Window window) {
        window.setLocationRelativeTo(window.getOwner());
    }

    public static void centerWindowOnScreen(Window window) {
        window.setLocationRelativeTo(null);
    }

    /**
     * Moves the window, shrunk if it is too big, into the screen that holds (or is nearest to) its
     * centre.
     */
    public static void ensureOnScreen(Window window) {
        final Rectangle bounds = window.getBounds();
        final Rectangle screen = getScreenBoundsWithOrNearestToPoint(
                new Point((int) bounds.getCenterX(), (int) bounds.getCenterY()));
        bounds.width = Math.min(bounds.width, screen.width);
        bounds.height = Math.min(bounds.height, screen.height);
        bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
        bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
        window.setBounds(bounds);
    }

    /**
     * The usable bounds of the default screen.
     */
    public static Rectangle getScreenBounds() {
        return usableBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration());
    }

    /**
     * The usable bounds of the screen holding the point, else of the screen nearest to it.
     */
    public static Rectangle getScreenBoundsWithOrNearestToPoint(Point point) {
        GraphicsConfiguration nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            final GraphicsConfiguration configuration = device.getDefaultConfiguration();
            final Rectangle bounds = configuration.getBounds();
            if (bounds.contains(point)) {
                return usableBounds(configuration);
            }
            final double dx = Math.max(0, Math.max(bounds.x - point.x, point.x - (bounds.x + bounds.width)));
            final double dy = Math.max(0, Math.max(bounds.y - point.y, point.y - (bounds.y + bounds.height)));
            final double distance = dx * dx + dy * dy;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = configuration;
            }
        }
        return nearest != null ? usableBounds(nearest) : getScreenBounds();
    }

    private static Rectangle usableBounds(GraphicsConfiguration configuration) {
        final Rectangle bounds = configuration.getBounds();
        final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }
}

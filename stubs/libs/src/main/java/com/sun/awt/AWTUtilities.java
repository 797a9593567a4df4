/*
 * Stand-in for com.sun.awt.AWTUtilities, which JDK 17 no longer has: window translucency
 * through the public java.awt API (a window is made non-opaque by giving it a fully transparent
 * background, where the screen supports per-pixel translucency).
 */
package com.sun.awt;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;

public final class AWTUtilities {

    private AWTUtilities() {
    }

    /**
     * Makes the (undecorated) window's background fully transparent, or opaque again.
     */
    public static void setWindowOpaque(Window window, boolean opaque) {
        final Color background = window.getBackground();
        if (background == null) {
            return;
        }
        final GraphicsConfiguration configuration = window.getGraphicsConfiguration();
        if (!opaque && (configuration == null || !configuration.getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT))) {
            return;
        }
        window.setBackground(new Color(background.getRed(), background.getGreen(), background.getBlue(),
                opaque ? 255 : 0));
    }

    public static boolean isTranslucencyCapable(GraphicsConfiguration configuration) {
        return configuration.isTranslucencyCapable();
    }
}

/*
 * Stand-in for the maker's library: event dispatch thread helpers, the library's own strings and a few
 * platform questions.
 */
package com.mathworks.mwswing;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public final class MJUtilities {

    private static final String BUNDLE = "com.mathworks.mwswing.resources.RES_MWSWING";

    private MJUtilities() {
    }

    /**
     * Runs the runnable now when called on the event dispatch thread, else queues it there.
     */
    public static void runOnEventDispatchThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public static void assertEventDispatchThread() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Not called on the event dispatch thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * On a Mac, a popup trigger or a control-click; false elsewhere.
     */
    public static boolean isMacintoshPopupTrigger(MouseEvent e) {
        return isMacintosh() && (e.isPopupTrigger()
                || ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 && SwingUtilities.isLeftMouseButton(e)));
    }

    /**
     * The library's string for the key; the key itself when there is none.
     */
    public static String intlString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Whether the desktop uses a high contrast theme (as the toolkit reports it; false when it does not).
     */
    public static boolean isHighContrast() {
        return Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on"));
    }

    static boolean isMacintosh() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    }
}

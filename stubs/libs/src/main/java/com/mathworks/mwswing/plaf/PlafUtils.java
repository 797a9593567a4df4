/*
 * Stand-in for the maker's library: installs the application's look and feel, the platform's own (when
 * it is not installed already).
 */
package com.mathworks.mwswing.plaf;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public final class PlafUtils {

    private PlafUtils() {
    }

    public static void setLookAndFeel() {
        final String systemLookAndFeel = UIManager.getSystemLookAndFeelClassName();
        if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getClass().getName().equals(systemLookAndFeel)) {
            return;
        }
        try {
            UIManager.setLookAndFeel(systemLookAndFeel);
        } catch (ClassNotFoundException e) {
            // Keeps the current look and feel.
        } catch (InstantiationException e) {
            // Keeps the current look and feel.
        } catch (IllegalAccessException e) {
            // Keeps the current look and feel.
        } catch (UnsupportedLookAndFeelException e) {
            // Keeps the current look and feel.
        }
    }
}

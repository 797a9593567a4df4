/*
 * Stand-in for the maker's library: mouse event questions.
 */
package com.mathworks.mwswing;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class MouseUtils {

    private MouseUtils() {
    }

    /**
     * The second click of a left-button double click.
     */
    public static boolean isDoubleClickEvent(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2;
    }
}

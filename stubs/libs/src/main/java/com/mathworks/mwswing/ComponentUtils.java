/*
 * Stand-in for the maker's library: component tree questions.
 */
package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.SwingUtilities;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    /**
     * Whether child is parent or lies inside it.
     */
    public static boolean isChild(Component child, Component parent) {
        return child != null && parent != null && SwingUtilities.isDescendingFrom(child, parent);
    }
}

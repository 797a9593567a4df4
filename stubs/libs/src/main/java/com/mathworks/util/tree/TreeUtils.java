/* Stand-in for the maker's utility library (com.mathworks.util.tree): searches of the Swing component tree. */
package com.mathworks.util.tree;

import com.mathworks.util.Predicate;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

public final class TreeUtils {
    private TreeUtils() {
    }

    /**
     * The first component of the type, depth first, the root included; null when there is none.
     */
    public static <T> T findComponent(Component root, Class<T> type) {
        List<Component> found = new ArrayList<Component>();
        collect(root, instanceOf(type), found, true);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    public static <T> List<T> findComponents(Component root, Class<T> type) {
        List<Component> found = new ArrayList<Component>();
        collect(root, instanceOf(type), found, false);
        List<T> result = new ArrayList<T>();
        for (Component component : found) {
            result.add(type.cast(component));
        }
        return result;
    }

    public static List<Component> findComponents(Component root, Predicate<Component> predicate) {
        List<Component> found = new ArrayList<Component>();
        collect(root, predicate, found, false);
        return found;
    }

    /**
     * The component itself or its nearest ancestor of the type; null when there is none.
     */
    public static Component findAncestorComponent(Component component, Class<?> type) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (type.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    public static Predicate<Component> instanceOf(final Class<?> type) {
        return new Predicate<Component>() {
            public boolean accept(Component component) {
                return type.isInstance(component);
            }
        };
    }

    private static boolean collect(Component component, Predicate<Component> predicate, List<Component> found, boolean firstOnly) {
        if (component == null) {
            return false;
        }
        if (predicate.accept(component)) {
            found.add(component);
            if (firstOnly) {
                return true;
            }
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                if (collect(child, predicate, found, firstOnly)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Stand-in for the host program's key binding service (com.mathworks.services.binding). The
 * stand-in host has no key binding preferences; its manager is the one instance of this class,
 * which text components may register with.
 */
package com.mathworks.services.binding;

public final class MatlabKeyBindings {
    private static final MatlabKeyBindings sManager = new MatlabKeyBindings();

    private MatlabKeyBindings() {
    }

    public static MatlabKeyBindings getManager() {
        return sManager;
    }
}

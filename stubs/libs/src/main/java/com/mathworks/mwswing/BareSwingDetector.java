/*
 * Stand-in for the maker's library: the debug aid that reports Swing components made without the
 * maker's subclasses. The stand-in runs no such detector, so there is nothing to exempt or reinstate.
 */
package com.mathworks.mwswing;

public final class BareSwingDetector {

    private BareSwingDetector() {
    }

    public static void exempt() {
    }

    public static void reinstate() {
    }
}

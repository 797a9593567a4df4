/*
 * Stand-in for the maker's utility library (com.mathworks.util): screen resolution scaling. The JDK
 * (9 and later) scales the whole user interface for high-resolution screens itself, so sizes stay as
 * they are here.
 */
package com.mathworks.util;

public final class ResolutionUtils {
    private ResolutionUtils() {
    }

    public static int scaleSize(int size) {
        return size;
    }

    public static boolean scalingEnabled() {
        return false;
    }
}

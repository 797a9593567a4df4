/* Stand-in for the maker's utility library (com.mathworks.util): logs exceptions to the standard error stream. */
package com.mathworks.util;

public final class Log {
    private Log() {
    }

    public static void logException(Throwable t) {
        t.printStackTrace();
    }
}

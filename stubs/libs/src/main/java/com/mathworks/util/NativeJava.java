/* Stand-in for the maker's utility library (com.mathworks.util): the host's current folder. */
package com.mathworks.util;

import com.mathworks.jmi.MatlabPath;

public final class NativeJava {
    private NativeJava() {
    }

    public static String getCurrentDirectory() {
        return MatlabPath.getCWD();
    }
}

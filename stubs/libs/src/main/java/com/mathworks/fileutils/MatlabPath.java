/* Stand-in for the host program's path service (com.mathworks.fileutils): the same path as com.mathworks.jmi.MatlabPath. */
package com.mathworks.fileutils;

import com.mathworks.jmi.CompletionObserver;

public final class MatlabPath {
    private MatlabPath() {
    }

    public static String getValidPathEntryParent(String dir) {
        return com.mathworks.jmi.MatlabPath.getValidPathEntryParent(dir);
    }

    public static void prepend(String dir, CompletionObserver observer) {
        com.mathworks.jmi.MatlabPath.prepend(dir, observer);
    }
}

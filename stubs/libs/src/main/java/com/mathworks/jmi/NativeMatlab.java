/* Stand-in for the host program's engine bridge (com.mathworks.jmi): the stand-in engine has its own thread, which no caller of this program runs on. */
package com.mathworks.jmi;

public final class NativeMatlab {
    private NativeMatlab() {
    }

    public static boolean nativeIsMatlabThread() {
        return false;
    }
}

/*
 * Stand-in for the host program's desktop (com.mathworks.mde.desk): the one desktop of the host, and
 * the closers asked when the host ends.
 */
package com.mathworks.mde.desk;

import com.mathworks.widgets.desk.DTWindowCloser;
import com.mathworks.widgets.desk.Desktop;

public class MLDesktop extends Desktop {
    private static final MLDesktop sInstance = new MLDesktop();

    private MLDesktop() {
    }

    public static MLDesktop getInstance() {
        return sInstance;
    }

    /**
     * When the host ends (this program's exit), the closer is asked canClose() and then told close().
     */
    public void addMatlabThreadCloser(final DTWindowCloser closer) {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                closer.canClose();
                closer.close();
            }
        }, "Host exit"));
    }
}

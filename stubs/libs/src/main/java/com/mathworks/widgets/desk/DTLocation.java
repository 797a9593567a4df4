/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): where a client is shown: docked in the desktop, or in a window of its own size. */
package com.mathworks.widgets.desk;

public final class DTLocation {
    private static final int DEFAULT_WIDTH = 1024;
    private static final int DEFAULT_HEIGHT = 768;

    private final boolean fDocked;
    private final int fWidth;
    private final int fHeight;
    private String fLocationString;

    private DTLocation(boolean docked, int width, int height) {
        fDocked = docked;
        fWidth = width;
        fHeight = height;
    }

    /**
     * A docked place, named by its code (e.g. "EE").
     */
    public static DTLocation create(String code) {
        return new DTLocation(true, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static DTLocation createExternal(int width, int height) {
        return new DTLocation(false, width, height);
    }

    public boolean isDocked() {
        return fDocked;
    }

    /**
     * Names the place, e.g. the group the client joins.
     */
    public void setLocationString(String location) {
        fLocationString = location;
    }

    int getWidth() {
        return fWidth;
    }

    int getHeight() {
        return fHeight;
    }
}

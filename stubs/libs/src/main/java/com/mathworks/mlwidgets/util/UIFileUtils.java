/* Stand-in for the host program's desktop widgets (com.mathworks.mlwidgets.util): checks of file names. */
package com.mathworks.mlwidgets.util;

public final class UIFileUtils {
    private static final String ILLEGAL = "/\\:*?\"<>|";

    private UIFileUtils() {
    }

    /**
     * Null when the name may be used for a file; otherwise the message saying why not.
     */
    public static String validateNameChars(String name) {
        for (char c : name.toCharArray()) {
            if (ILLEGAL.indexOf(c) >= 0 || c < 0x20 || c == 0x7f) {
                return "A file name cannot contain any of the following characters: " + ILLEGAL.replace("", " ").trim();
            }
        }
        return null;
    }
}

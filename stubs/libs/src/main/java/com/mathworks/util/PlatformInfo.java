/* Stand-in for the maker's utility library (com.mathworks.util): the platform, from the JVM's os.name and os.arch. */
package com.mathworks.util;

import java.util.Locale;

public final class PlatformInfo {
    private static final String sOsName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    private static final String sOsArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);

    private PlatformInfo() {
    }

    public static boolean isWindows() {
        return sOsName.startsWith("windows");
    }

    public static boolean isMacintosh() {
        return sOsName.startsWith("mac");
    }

    public static boolean isLinux() {
        return sOsName.startsWith("linux");
    }

    public static boolean isSolaris() {
        return sOsName.startsWith("sunos") || sOsName.startsWith("solaris");
    }

    public static boolean isUnix() {
        return !isWindows();
    }

    public static boolean is64Bit() {
        return sOsArch.contains("64");
    }

    public static boolean isWindows64() {
        return isWindows() && is64Bit();
    }

    public static boolean isLinux64() {
        return isLinux() && is64Bit();
    }

    public static boolean isIntelMac64() {
        return isMacintosh() && (sOsArch.equals("x86_64") || sOsArch.equals("amd64"));
    }

    public static boolean isSolaris64() {
        return isSolaris() && is64Bit();
    }

    public static boolean isWindows2000() {
        return sOsName.equals("windows 2000");
    }

    public static boolean isWindowsXP() {
        return sOsName.equals("windows xp");
    }

    public static boolean isWindowsVista() {
        return sOsName.equals("windows vista");
    }

    /**
     * Only the Windows look and feel has a classic appearance; the stand-in never uses it.
     */
    public static boolean isWindowsClassicAppearance() {
        return false;
    }
}

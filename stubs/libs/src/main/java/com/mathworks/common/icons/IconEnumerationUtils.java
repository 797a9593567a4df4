/*
 * Stand-in for the maker's library: loads the maker's icon images from the class path. An image that is
 * not there gives a blank (transparent) icon of the size its name ends with ("_24", "_10x10"; 16x16 when
 * the name says none), so an icon getter never returns null.
 */
package com.mathworks.common.icons;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public final class IconEnumerationUtils {

    private static final String RES_PATH = "/com/mathworks/common/icons/resources/";
    private static final Pattern SIZE = Pattern.compile("(\\d+)(?:[xX](\\d+))?$");
    private static final int DEFAULT_SIZE = 16;

    private IconEnumerationUtils() {
    }

    /**
     * The icon in resourceDir (with or without a trailing '/') named fileName.
     */
    public static ImageIcon getIcon(String resourceDir, String fileName) {
        final String path = resourceDir.endsWith("/") ? resourceDir + fileName : resourceDir + "/" + fileName;
        final URL url = IconEnumerationUtils.class.getResource(path);
        return url != null ? new ImageIcon(url) : createBlankIcon(fileName);
    }

    /**
     * The icon named iconName (without ".png") in the common icon folder.
     */
    public static ImageIcon getIcon(String iconName) {
        return getIcon(RES_PATH, iconName + ".png");
    }

    /**
     * A transparent icon of the size the name ends with, e.g. "cancel_15.png" is 15x15.
     */
    static ImageIcon createBlankIcon(String name) {
        final int dot = name.lastIndexOf('.');
        final Matcher matcher = SIZE.matcher(dot < 0 ? name : name.substring(0, dot));
        int width = DEFAULT_SIZE;
        int height = DEFAULT_SIZE;
        if (matcher.find()) {
            width = Integer.parseInt(matcher.group(1));
            height = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : width;
        }
        return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }
}

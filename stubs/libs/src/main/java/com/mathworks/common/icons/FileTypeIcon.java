/*
 * Stand-in for the maker's library: the file type icons. Each loads, once, the image named after the
 * constant from the common icon folder, or is a blank icon of the size the name says.
 */
package com.mathworks.common.icons;

import java.util.Locale;

import javax.swing.ImageIcon;

public enum FileTypeIcon {
    DOCUMENT;

    private ImageIcon fIcon;

    public synchronized ImageIcon getIcon() {
        if (fIcon == null) {
            fIcon = IconEnumerationUtils.getIcon(name().toLowerCase(Locale.ENGLISH));
        }
        return fIcon;
    }
}

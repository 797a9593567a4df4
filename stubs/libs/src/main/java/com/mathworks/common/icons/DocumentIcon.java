/*
 * Stand-in for the maker's library: the document icons. Each loads, once, the image named after the
 * constant from the common icon folder, or is a blank icon of the size the name says.
 */
package com.mathworks.common.icons;

import java.util.Locale;

import javax.swing.ImageIcon;

public enum DocumentIcon {
    ACTIONS,
    ADD_CLASS,
    BLACK_DOWN_ARROW,
    BUILD,
    NEW_PROJECT,
    OPEN_PROJECT,
    PACKAGE,
    PROJECT_SETTINGS;

    private ImageIcon fIcon;

    public synchronized ImageIcon getIcon() {
        if (fIcon == null) {
            fIcon = IconEnumerationUtils.getIcon(name().toLowerCase(Locale.ENGLISH));
        }
        return fIcon;
    }
}

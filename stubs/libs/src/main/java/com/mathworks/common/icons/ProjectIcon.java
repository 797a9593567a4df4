/*
 * Stand-in for the maker's library: the project icons. Each loads, once, the image named after the
 * constant from the common icon folder, or is a blank icon of the size the name says.
 */
package com.mathworks.common.icons;

import java.util.Locale;

import javax.swing.ImageIcon;

public enum ProjectIcon {
    WORKFLOW_STEP,
    WORKFLOW_STEP_FAILED,
    WORKFLOW_STEP_PASSED,
    WORKFLOW_STEP_WARNING;

    private ImageIcon fIcon;

    public synchronized ImageIcon getIcon() {
        if (fIcon == null) {
            fIcon = IconEnumerationUtils.getIcon(name().toLowerCase(Locale.ENGLISH));
        }
        return fIcon;
    }
}

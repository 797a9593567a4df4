/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the decorations the host shows itself. */
package com.mathworks.matlab.api.explorer;

import javax.swing.Icon;

public final class CoreFileDecoration {
    public static final FileDecoration<Icon> ICON = new FileDecoration<Icon>("icon");
    public static final FileDecoration<String> TYPE_NAME = new FileDecoration<String>("type-name");

    private CoreFileDecoration() {
    }
}

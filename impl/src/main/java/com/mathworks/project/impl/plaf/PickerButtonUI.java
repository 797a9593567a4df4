/*
 * Shadowed icon button UI like the panel variant, with one shared instance and an unscaled spacer
 * of 10 pixels.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.JComponent;

public class PickerButtonUI extends ShadowButtonUI {
 
    private static final ButtonUI PANEL_BUTTON_UI = new PickerButtonUI();
    
    private final static int GAP = 10;

    public static ButtonUI createUI(final JComponent c) {
        return PANEL_BUTTON_UI;
    }

    protected int getSpacer() {
        return GAP;
    }
}

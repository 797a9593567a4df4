/*
 * Shadowed icon button UI shared by all buttons, with an unscaled spacer of 7 pixels around the
 * icon.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.JComponent;

public class PanelButtonUI extends ShadowButtonUI {
 
    private static final ButtonUI PANEL_BUTTON_UI = new PanelButtonUI();
    
    private final static int GAP = 7;

    public static ButtonUI createUI(final JComponent c) {
        return PANEL_BUTTON_UI;
    }

    protected int getSpacer() {
        return GAP;
    }
}

/*
 * Shadowed icon button painter with 7 pixels of padding, returning one shared instance for every
 * button.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.JComponent;

public class AppsPanelButtonUI extends AppsShadowButtonUI
{
    private static final AppsButtonUI APPS_PANEL_BUTTON_UI = new AppsPanelButtonUI();

    private static final int GAP = 7;

    public static AppsButtonUI createUI( final JComponent aComp )
    {
        return APPS_PANEL_BUTTON_UI;
    }

    @Override
    protected int getSpacer()
    {
        return GAP;
    }
}

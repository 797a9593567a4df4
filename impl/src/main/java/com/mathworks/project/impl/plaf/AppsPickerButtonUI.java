/*
 * Shadowed icon button painter with 10 pixels of padding, returning one shared instance for every
 * button.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.JComponent;

public class AppsPickerButtonUI extends AppsShadowButtonUI
{
    private static final AppsButtonUI APPS_PANEL_BUTTON_UI = new AppsPickerButtonUI();

    private static final int GAP = 10;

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

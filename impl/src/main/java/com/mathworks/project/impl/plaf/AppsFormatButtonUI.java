/*
 * Button painter that draws the icon centered horizontally and 5 pixels below the top of the
 * content area, returning one shared instance for every button.
 */
package com.mathworks.project.impl.plaf;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

public class AppsFormatButtonUI extends AppsButtonUI
{
    private static final AppsButtonUI APPS_FORMAT_BUTTON_UI = new AppsFormatButtonUI();

    private static final int GAP = 5;

    public static AppsButtonUI createUI( final JComponent aComp )
    {
        return APPS_FORMAT_BUTTON_UI;
    }

    @Override
    protected void paintContent( final Graphics2D g2d,
                                 final AbstractButton b,
                                 final Rectangle content_rect )
    {
        final Icon icon = b.getIcon();
        assert icon != null;
        // Centers horizontally: for a 40-wide area and a 24-wide icon, x = content_rect.x + 8.
        icon.paintIcon( b, g2d, content_rect.x + ( content_rect.width - icon.getIconWidth() ) / 2, content_rect.y + getSpacer() );
    }

    @Override
    protected int getSpacer()
    {
        return GAP;
    }
}

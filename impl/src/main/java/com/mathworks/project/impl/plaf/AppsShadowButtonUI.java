/*
 * Draws the button icon centered horizontally, getSpacer pixels below the content top, and first
 * paints a toolstrip shadow icon underneath unless the button is a TextFormatButton; subclasses
 * supply only the spacer.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.project.impl.settingsui.TextFormatButton;
import com.mathworks.toolstrip.plaf.ToolstripIcons;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public abstract class AppsShadowButtonUI extends AppsButtonUI
{
    @Override
    protected void paintContent( final Graphics2D g2d,
                                 final AbstractButton b,
                                 final Rectangle content_rect )
    {
        final Icon icon = b.getIcon();
        assert icon != null;
        drawIconWithShadow( g2d, b, icon, content_rect.x + ( content_rect.width - icon.getIconWidth() ) / 2, content_rect.y + getSpacer() );
    }

    private static void drawIconWithShadow( final Graphics2D g2d,
                                            final AbstractButton aButton,
                                            final Icon aIcon,
                                            final int aX,
                                            final int aY )
    {
        if ( !( aButton instanceof TextFormatButton ) )
        {
            final Icon shadow = ToolstripIcons.SHADOW_24.getIcon();
            // The shadow is centered horizontally on the icon and placed the icon height minus
            // half the shadow height below aY; for a 24-high icon and a 24-high shadow, that is 12
            // pixels down.
            shadow.paintIcon( aButton, g2d, aX + ( aIcon.getIconWidth() - shadow.getIconWidth() ) / 2, aY + ( aIcon.getIconHeight() - shadow.getIconHeight() / 2 ) );
        }

        // Drawn after the shadow, so the icon covers it where they overlap.
        aIcon.paintIcon( aButton, g2d, aX, aY );
    }
}

/*
 * A button labelled with three dots whose size follows the width of its text. Off the Mac, its
 * preferred width is 2.5 times the text width. On every platform, its minimum width is twice the
 * text width. Both keep the height that the superclass computes. On the Mac, it asks for the
 * gradient button style and keeps the superclass preferred size.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJButton;
import com.mathworks.util.PlatformInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class BrowseButton extends MJButton
{
    public BrowseButton()
    {
        super("..."); //$NON-NLS-1$
        if (PlatformInfo.isMacintosh()) {
            putClientProperty("JButton.buttonType", "gradient");
        }
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (PlatformInfo.isMacintosh()) {
            return super.getPreferredSize();
        }
        else
        {
            // getGraphics returns null until the button can be displayed, so the superclass size
            // is used until then. The context getGraphics returns is disposed once the text has
            // been measured.
            Graphics2D g = (Graphics2D)getGraphics();
            Dimension superSize = super.getPreferredSize();
            if (g == null) {
                return superSize;
            }
            Rectangle2D bounds = getFont().getStringBounds(getText(), g.getFontRenderContext());
            g.dispose();
            // Example: if the text measures 8 pixels wide, the preferred width is 20, and
            // getMinimumSize gives 16. Both are truncated to int.
            return new Dimension((int)(bounds.getWidth()*2.5), (int)superSize.getHeight());
        }
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        Graphics2D g = (Graphics2D)getGraphics();
        Dimension superSize = super.getMinimumSize();
        if (g == null) {
            return superSize;
        } else
        {
            Rectangle2D bounds = getFont().getStringBounds(getText(), g.getFontRenderContext());
            g.dispose();
            return new Dimension((int)(bounds.getWidth()*2), (int)superSize.getHeight());
        }
    }
}

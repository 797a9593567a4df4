/*
 * Swing border that marks the right edge of a component with a dotted separator. Its insets
 * reserve two pixels on the right; painting fills that strip with the app background and draws a
 * dotted gray line in its last pixel column.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.SectionPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.border.Border;

public final class DottedLine implements Border
{

    public DottedLine()
    {
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
    {
        // Works on a copy of the graphics so the hint, stroke and color don't carry over to other
        // painting; the copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Dashes of 1.5 with gaps of 5.0 and round caps give short, spaced dots.
        g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.5f, new float[]{1.5f, 5.0f}, 0.0f));
        g2.setColor(SectionPanel.APP_BACKGROUND);
        // Position comes from the component's own width and height, not from the x, y, width and
        // height arguments.
        g2.fill(new Rectangle2D.Double(c.getWidth() - 2, 0, 2, c.getHeight()));
        g2.setColor(new Color(0xC2C3C4));
        g2.draw(new Line2D.Double(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight()));
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(final Component c)
    {
        return new Insets(0, 0, 0, 2);
    }

    @Override
    public boolean isBorderOpaque()
    {
        // Reported non-opaque, so Swing does not rely on this border to paint its whole area.
        return false;
    }

}

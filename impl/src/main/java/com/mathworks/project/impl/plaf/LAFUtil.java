/*
 * Static painting helpers for custom button looks. They compute the area inside a component's
 * insets, build a rounded button outline, and paint a pressed look (translucent fill plus two
 * gradient borders and a highlight line) or an armed look (translucent white glass plus a faint
 * border). composeWithAlpha supplies the translucent variants of each colour these helpers use.
 */
package com.mathworks.project.impl.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

public class LAFUtil
{
    private static final Color ARMED_BORDER = new Color(0, 0, 0);
    private static final Color PRESSED_BACKGROUND = new Color(0, 0, 0, 25);
    private static final Color PRESSED_BORDER = new Color(0x606060);
    private static int ARMED_ALPHA = 200;
    
    /**
     * Private, so the class cannot be instantiated; all members are static.
     */
    private LAFUtil()
    {
    }

    public static Rectangle getWorkArea(JComponent c)
    {
        return getWorkArea(c, c.getWidth(), c.getHeight());
    }

    /**
     * Subtracts the component's insets from the given size. For example, insets of 2 on every side
     * with size 100 by 30 give a rectangle at (2, 2) sized 96 by 26. The result can have negative
     * size when the insets exceed the size.
     */
    public static Rectangle getWorkArea(JComponent c, int width, int height)
    {
        Insets insets = c.getInsets();
        Rectangle workArea = new Rectangle();
        workArea.x = insets.left;
        workArea.y = insets.top;
        workArea.width = width - (insets.right + insets.left);
        workArea.height = height - (insets.bottom + insets.top);
        return workArea;
    }

    /**
     * Builds the two borders as rounded rectangles with arc 8, inset one and two pixels from the
     * button's bounds, so they nest inside the outline.
     */
    public static void drawRoundButtonPressedRect(Graphics2D g2d, Shape buttonRect)
    {
        Rectangle r = buttonRect.getBounds();
        drawButtonPressedRect(g2d,
            buttonRect,
            new RoundRectangle2D.Float(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 8.0f, 8.0f),
            new RoundRectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 8.0f, 8.0f));
    }    

    public static void drawButtonPressedRect(Graphics2D g2d, Shape buttonRect)
    {
        Rectangle r = buttonRect.getBounds();
        drawButtonPressedRect(g2d, 
            buttonRect,
            new Rectangle2D.Float(r.x + 1, r.y + 1, r.width - 2, r.height - 2),
            new Rectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4));
    }

    /**
     * Fills the button with black at alpha 25, then draws the outer border as a gradient from
     * opaque gray at the top to alpha 64 at the bottom. The inner border fades from alpha 160 to
     * 32. Finally a gray line at alpha 112 runs one pixel inside the inner border's top edge.
     */
    public static void drawButtonPressedRect(Graphics2D g2d, Shape buttonRect, Shape outerRect, Shape innerRect)
    {
        g2d.setColor(PRESSED_BACKGROUND);
        g2d.fill(buttonRect);
        Color borderColor = PRESSED_BORDER;
        Rectangle outerRectBounds = outerRect.getBounds();
        g2d.setPaint(new GradientPaint(outerRectBounds.x, outerRectBounds.y, borderColor, outerRectBounds.x, outerRectBounds.y + outerRectBounds.height, composeWithAlpha(borderColor, 64)));
        g2d.draw(outerRect);
        Rectangle innerRectBounds = innerRect.getBounds();
        g2d.setPaint(new GradientPaint(innerRectBounds.x, innerRectBounds.y, composeWithAlpha(borderColor, 160), innerRectBounds.x, innerRectBounds.y + innerRectBounds.height, composeWithAlpha(borderColor, 32)));
        g2d.draw(innerRect);
        
        int x = innerRectBounds.x + 1;
        int y = innerRectBounds.y + 1;
        // Despite the name, this holds the right-end x coordinate for drawLine, not a width. For
        // example, inner bounds (2, 2, 36, 16) give a line from (3, 3) to (37, 3).
        int width = innerRectBounds.x + innerRectBounds.width - 1;

        g2d.setPaint(composeWithAlpha(borderColor, 112));
        g2d.drawLine(x, y, width, y);
    }
    
    public static RectangularShape getButtonRect(Rectangle r)
    {
        return getButtonRect(r, r.width, r.height);
    }

    /**
     * Draws armed button rect.
     * @param g2d Graphics context.
     * @param r Data to be used by the method.
     *  This rectangle defines boundaries of the button
     *  whose armed rect will be painted.
     * @return shape of the corresponding button rect
     */
    public static RectangularShape drawButtonArmedRect(Graphics2D g2d, Rectangle r)
    {
        // Compute the layout
        RectangularShape buttonRect = getButtonRect(r, r.width, r.height);
        double height = buttonRect.getHeight();
        Rectangle2D innerRect = buttonRect.getFrame();
        int y = 0;
        int x = y;
        Color color = composeWithAlpha(Color.white, ARMED_ALPHA);
        
        // Paint "glass"
        g2d.setPaint(new GradientPaint(x, y, color, x, y + (int) height, color));
        // The fill is placed from (2, 2) relative to the graphics origin rather than to r's
        // position, with the button's width minus 2 and its full height. It is drawn before the
        // border so the border stays on top.
        innerRect.setFrame(x + 2, y + 2, x + buttonRect.getWidth() - 2, y + (int) height);
        g2d.fill(innerRect);
        
        // Paint border
        g2d.setColor(composeWithAlpha(ARMED_BORDER, 32));
        g2d.draw(buttonRect);

        return buttonRect;
    }
    
    /**
     * Returns shape of a button rect.
     * @param r Rectangle from which a rect should be created
     * @param w Width of the rect
     * @param h Height of the rect
     * @return created rectangular rect
     */
    public static RectangularShape getButtonRect(Rectangle r, int w, int h)
    {
        // Width and height are reduced by one so the stroked outline stays inside the given
        // bounds. For example, a 40 by 20 rectangle gives a 39 by 19 rounded shape with arc 8.
        return new RoundRectangle2D.Float(r.x, r.y, w - 1, h - 1, 8, 8);
    }

    /**
     * Keeps the colour's RGB and replaces its alpha outright, whatever alpha the input had. The
     * alpha must lie in 0 to 255.
     */
    public static Color composeWithAlpha(Color c, int alpha)
    {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}

package com.mathworks.project.impl.plaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintGraphics;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.PrinterGraphics;

import javax.swing.JComponent;

import sun.print.ProxyPrintGraphics;
import sun.swing.PrintColorUIResource;

/**
 * A collection of utility methods for Swing.
 */
final class SwingUtilities2
{
    /**
     * Print layout uses an identity transform without antialiasing or fractional metrics. This
     * keeps text measured independently of the printer's transform.
     */
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);

    /**
     * Draw the given text with the baseline origin at (<code>x</code>, <code>y</code>).
     * The character at index <code>underlinedChar</code> will be underlined.
     */
    static void drawStringUnderlineCharAt(JComponent c, Graphics g, String printStr, int underlinedChar, int x, int y)
    {
        drawString(c, g, printStr, x, y);
        // An index outside the string, including -1 for no mnemonic, draws no underline.
        if (underlinedChar >= 0 && underlinedChar < printStr.length())
        {
            FontMetrics fm = g.getFontMetrics();
            // The underline starts after the width of the preceding characters; for "File" with
            // index 2 it is offset by the width of "Fi".
            int charX = x + fm.stringWidth(printStr.substring(0, underlinedChar));
            // The underline is a 1-pixel line drawn one pixel below the baseline, as wide as the
            // underlined character.
            int underlineY = y + 1;
            int charW = fm.charWidth(printStr.charAt(underlinedChar));
            g.fillRect(charX, underlineY, charW, 1);
        }
    }

    /**
     * Draws a string with the baseline origin at (<code>x</code>, <code>y</code>).
     * When printing, the text is laid out with a default font render context.
     * @param c the {@link JComponent} that will display the string,. May be <code>null</code>.
     * @param g the {@link Graphics} to render to.
     * @param text the {@link String} to render; nothing is drawn if it is <code>null</code> or empty.
     * @param x the horizontal location where the string should start.
     * @param y the vertical location where the string should start.
     */
    public static void drawString(JComponent c, Graphics g, String text, int x, int y)
    {
        if (text != null && text.length() > 0)
        {
            if (isPrinting(g))
            {
                Graphics2D g2d = getGraphics2D(g);
                if (g2d != null)
                {
                    TextLayout layout = new TextLayout(text, g2d.getFont(), DEFAULT_FRC);
                    // The original color is restored after a print color is swapped in, so the
                    // caller's Graphics keeps its state.
                    Color oldColor = g2d.getColor();
                    Color col = oldColor;

                    // use the print color when printing
                    if (col instanceof PrintColorUIResource)
                    {
                        g2d.setColor(((PrintColorUIResource) col).getPrintColor());
                    }
                    layout.draw(g2d, x, y);
                    g2d.setColor(oldColor);
                    // Returning here keeps the text from being drawn twice. Without a usable
                    // Graphics2D, printing falls back to plain drawString.
                    return;
                }
            }
            g.drawString(text, x, y);
        }
    }

    /**
     * Returns true if this Graphics is a PrinterGraphics or a PrintGraphics.
     *
     * @param g the {@link Graphics} to be tested.
     * @return true if this Graphics is used for printing.
     */
    static boolean isPrinting(Graphics g)
    {
        return g instanceof PrinterGraphics || g instanceof PrintGraphics;
    }

    /**
     * Returns the {@link Graphics2D} of the given <code>g</code>.
     * If it is a <code>Graphics2D</code>, the cast is trivial.
     * If it is a <code>ProxyPrintGraphics</code>, its delegate will be returned.
     * Otherwise, <code>null</code> will be returned.
     *
     * @param g the {@link Graphics} supposedly returned from getGraphics method.
     * @return the <code>Graphics2D</code> to use, or <code>null</code>.
     */
    public static Graphics2D getGraphics2D(Graphics g)
    {
        if (g instanceof Graphics2D)
        {
            return (Graphics2D) g;
        }
        else if (g instanceof ProxyPrintGraphics)
        {
            // A ProxyPrintGraphics is unwrapped to its delegate, and the cast assumes that
            // delegate is a Graphics2D.
            return (Graphics2D) ((ProxyPrintGraphics) g).getGraphics();
        }
        return null;
    }

    /**
     * Returns the font metrics for the specified font from the component,
     * or from the default toolkit if the component is <code>null</code>.
     *
     * @param c the component or null for default metrics
     * @param g the {@link Graphics} for the metrics
     * @param f the {@link Font} to be measured
     */
    public static FontMetrics getFontMetrics(JComponent c, Graphics g, Font f)
    {
        // g is not consulted. Metrics come from the component, or from the default toolkit when it
        // is null.
        if (c != null)
        {
            return c.getFontMetrics(f);
        }
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }
}

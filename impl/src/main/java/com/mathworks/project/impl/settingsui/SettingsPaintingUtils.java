package com.mathworks.project.impl.settingsui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Common painting utilities.
 */
public final class SettingsPaintingUtils {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private SettingsPaintingUtils() {
    }

    /**
     * Creates an icon from the supplied path <code>p</code>, drawn
     * in a color <code>c</code>. The path may be rotated
     * by a given angle <code>a</code>, and can either be filled or drawn in
     * outline mode.
     *
     * @param p      The <code>GeneralPath</code> to draw
     * @param c      The color for drawing
     * @param a      The angle to rotate, in radians
     * @param fill   If <code>true</code>, the path is filled
     * @param square If <code>true</code>, the icon is forced to be square
     *               with the length of the diagonal, so it will not get clipped when rotated.
     * @return The new icon
     */
    public static Icon rotate(GeneralPath p,
                              Color c,
                              double a,
                              boolean fill,
                              boolean square) {
        // Bounds are integer pixels, so the sizes are truncated. A path with zero width or height
        // gives a zero image dimension, which BufferedImage rejects.
        Rectangle bounds = p.getBounds();
        int w = (int) bounds.getWidth();
        int h = (int) bounds.getHeight();

        // The side becomes the bounds diagonal plus one, to cover truncation. For example, 3x4
        // bounds give sqrt(25) = 5, plus 1, so a 6x6 image.
        if (square) {
            // Modify dimensions so icon will be amenable to rotation
            int wh = (int) Math.sqrt((bounds.getWidth() * bounds.getWidth()) +
                    (bounds.getHeight() * bounds.getHeight())) + 1;
            w = wh;
            h = wh;
        }

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Rotate about the center of the path bounds
        g2.setTransform(AffineTransform.getRotateInstance(a,
                bounds.getWidth() / 2,
                bounds.getHeight() / 2));
        g2.setColor(c);

        if (fill) {
            g2.fill(p);
        } else {
            g2.draw(p);
        }

        // Releases the graphics context; the image keeps what was painted.
        g2.dispose();

        return new ImageIcon(image);
    }

    /**
     * Trims a string, as needed, to stay within a particular width.
     *
     * @param g          The graphics object from which we derive information,
     *                   such as the required font
     * @param s          The string to trim
     * @param width The maximum width desired
     * @return The trimmed string
     */
    public static String trim(Graphics2D g, String s, int width) {
        // An empty or already fitting string is returned unchanged. The test is ">= width", so a
        // string exactly as wide as the limit is still trimmed.
        String trimmedString = s;
        Font font = g.getFont();

        // Keep removing last characters until we fit
        for (int x = 1;
             x <= s.length() &&
             font.getStringBounds(trimmedString, g.getFontRenderContext()).getWidth() >= width;
             x++) {
            // Step x drops the last x characters and appends an ellipsis, so "abcdef" becomes
            // "abcde..." and then "abcd...". If nothing fits, the result is "..." alone, even if
            // that is still too wide.
            trimmedString = s.substring(0, s.length() - x) + "...";
        }

        return trimmedString;
    }

    /**
     * Splits a rectangle into upper and lower parts.
     *
     * @param r The rectangle
     * @return Two rectangles, in the order <code>[top, bottom]</code>
     */
    public static Rectangle2D[] splitVertically(Rectangle2D r) {
        // Each half gets exactly half the height as a double, so height 5 gives two parts of 2.5,
        // and the lower part starts at y + 2.5.
        return new Rectangle2D[] {
                new Rectangle2D.Double(r.getX(),
                        r.getY(),
                        r.getWidth(),
                        r.getHeight() / 2f),
                new Rectangle2D.Double(r.getX(),
                        r.getY() + (r.getHeight() / 2f),
                        r.getWidth(),
                        r.getHeight() / 2f)
        };
    }

    /**
     * Fills, using a linear gradient, a rectangle by
     * first splitting it into two parts.
     *
     * @param g The graphics object
     * @param r The rectangle
     * @param c The top color of the upper part
     * @param d The bottom color of the upper part
     * @param e The top color of the lower part
     * @param f The bottom color of the lower part
     */
    public static void gradientFill(Graphics2D g,
                                    Rectangle2D r,
                                    Color c,
                                    Color d,
                                    Color e,
                                    Color f) {
        Rectangle2D[] sr = SettingsPaintingUtils.splitVertically(r);

        // Both gradient points have x = 0, so the colour changes only vertically. It runs from the
        // part's top row to its last row, y + height - 1. For example, y = 10 and height 20 give a
        // gradient from 10 to 29.
        g.setPaint(new GradientPaint(new Point2D.Double(0, sr[0].getY()),
                c,
                new Point2D.Double(0, sr[0].getY() +
                        sr[0].getHeight() - 1),
                d));
        g.fill(sr[0]);
        g.setPaint(new GradientPaint(new Point2D.Double(0, sr[1].getY()),
                e,
                new Point2D.Double(0, sr[1].getY() +
                        sr[1].getHeight() - 1),
                f));
        g.fill(sr[1]);
    }

    /**
     * Draws a border around a rectangle.
     *
     * @param g   The graphics object
     * @param r   The rectangle
     * @param c   The drawing color
     * @param tlo If <code>true</code>, the top edge is drawn on the rectangle's top row.
     *            Otherwise it is drawn one pixel above the rectangle
     */
    public static void drawBorder(Graphics2D g,
                                  Rectangle2D r,
                                  Color c,
                                  boolean tlo) {
        g.setColor(c);
        // The outline is shifted one pixel left and widened by two. The bottom edge lands at y +
        // height - 1 for either value of tlo; only the top edge moves.
        g.draw(new Rectangle2D.Double(r.getX() - 1,
                tlo ? r.getY() : r.getY() - 1,
                r.getWidth() + 2,
                tlo ? r.getHeight() - 1 : r.getHeight()));
    }

    /**
     * Takes an icon of arbitrary colors and creates a "darkened" clone.
     *
     * @param i The original icon
     * @return The darkened icon
     */
    public static Icon makeDarkIcon(Icon i) {
        // SRC receives the original painting; DEST receives the darkened copy, at the same size.
        BufferedImage SRC = new BufferedImage(i.getIconWidth(),
                i.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        BufferedImage DEST = new BufferedImage(i.getIconWidth(),
                i.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = SRC.createGraphics();

        // The icon is painted at the origin with no component supplied.
        i.paintIcon(null, g, 0, 0);
        g.dispose();

        // For ARGB images the four factors apply to R, G, B and alpha. Colours drop to 60% and
        // alpha stays, so 200 becomes 120.
        RescaleOp op = new RescaleOp(new float[] {0.6f, 0.6f, 0.6f, 1f},
                new float[] {0f, 0f, 0f, 0f},
                null);
        Graphics2D h = DEST.createGraphics();

        // The image is filtered through the op and then drawn.
        h.drawImage(SRC, op, 0, 0);
        h.dispose();

        return new ImageIcon(DEST);
    }
}

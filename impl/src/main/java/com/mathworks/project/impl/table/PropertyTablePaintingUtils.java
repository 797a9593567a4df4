package com.mathworks.project.impl.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.text.AttributedString;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utility methods for painting a {@link PropertyTable}.
 */
public final class PropertyTablePaintingUtils
{
    /**
     * Only static methods; the private constructor prevents instances.
     */
    private PropertyTablePaintingUtils()
    {}

    /**
     * Fills the {@link RowPaintContext#getRowRect() row area} of the specified {@link RowPaintContext
     * context} with the specified background {@link Color color}, then fills the row or the affected
     * cells with the {@link PropertyTableHighlighter#getPhaseColor(Color,double) phase color} of each
     * {@link PropertyTableHighlighter} that has a {@link PropertyTableHighlighter#getBackgroundColor()
     * background color}.
     * 
     * @param paint the representative {@link RowPaintContext context} of the {@link Object value}.
     * @param backgroundColor the {@link Color} with which the entire row area is first filled.
     */
    public static <T> void paintBackgroundWithHighlight(RowPaintContext<T> paint, Color backgroundColor)
    {
        //Paint the entire rowRect with the background color.
        final Graphics2D graphics = paint.getGraphics();
        graphics.setColor(backgroundColor);
        graphics.fill(paint.getRowRect());

        //Paint only the appropriate cells for highlighters based on columns.
        for (PropertyTableHighlighter highlighter : paint.getHighlighters())
        {
            // Highlighters without a background color add nothing to the fill, though they may
            // still change text or foreground in the methods below.
            if (highlighter.getBackgroundColor() == null)
            {
                continue;
            }
            else if ( !highlighter.isColumnSpecific() && highlighter.isAffected(paint.getValue()))
            {
                // Fills run in highlighter order, so a later highlighter paints over an earlier
                // one on the same area.
                graphics.setColor(PropertyTableHighlighter.getPhaseColor(
                                highlighter.getBackgroundColor(),
                                paint.getHighlightPhase(highlighter)));
                graphics.fill(paint.getRowRect());
            }
            else if (highlighter.isColumnSpecific())
            {
                // A column-specific highlighter is asked about each cell on its own, so it may
                // fill any subset of the row's cells.
                for (int i = 0; i < paint.getColumnCount(); i++)
                {
                    if (highlighter.isAffected(new Cell(paint.getRowIndex(), i, paint.getValue())))
                    {
                        graphics.setColor(PropertyTableHighlighter.getPhaseColor(
                                        highlighter.getBackgroundColor(),
                                        paint.getHighlightPhase(highlighter)));
                        graphics.fill(paint.getCellRect(i));
                    }
                }
            }
        }
    }

    /**
     * Calculates the appropriate {@link AttributedString} for the cell described by the specified
     * {@link CellPaintContext context}.
     * 
     * @param paint the representative {@link CellPaintContext context} of the {@link Object value}.
     * @param text the textual {@link AttributedString} value that would be appropriate to paint for the
     *            {@link Object value} if there were no highlighting associated with it.
     * @param font the {@link Font} passed on to the highlighters.
     * 
     * @return the text as marked by the last affecting {@link PropertyTableHighlighter} whose phase
     *         exceeds one half, or <code>text</code> if there is none.
     */
    public static <T> AttributedString adjustTextForHighlight(CellPaintContext<T> paint, AttributedString text, Font font)
    {
        // Each qualifying highlighter marks the original text, not the previous result, so only
        // the last qualifying highlighter's marking is returned.
        AttributedString result = text;
        for (PropertyTableHighlighter highlighter : paint.getHighlighters())
        {
            Cell cell = new Cell(paint.getRowIndex(), paint.getColumnIndex(), paint.getValue());
            // A highlighter changes the text only while its phase is above 0.5.
            if (highlighter.isAffected(cell) && paint.getHighlightPhase(highlighter) > 0.5)
            {
                result = highlighter.mark(paint.getColumnIndex(),
                                paint.getValue(),
                                text,
                                font,
                                paint.getHighlightPhase(highlighter));
            }
        }

        return result;
    }
    
    /**
     * Adds a search-match background and black foreground to every non-overlapping occurrence of
     * the search text. Only column 0 is marked. The same text object is changed in place and
     * returned.
     */
    public static <T> AttributedString markSearchMatch(CellPaintContext<T> paint, AttributedString text)
    {
        if (paint.getColumnIndex() > 0)
        {
            return text;
        }
        
        // Both strings are upper-cased with the English locale so matching ignores case without
        // depending on the default locale. Match positions found here are applied directly to
        // text, so text must hold the same characters as paint.getText().
        String toPaint = paint.getText().toUpperCase(Locale.ENGLISH);
        String toFind = paint.getSearchText().toUpperCase(Locale.ENGLISH);
        // An empty search text would match at every position; nothing is marked.
        if (toFind.isEmpty())
        {
            return text;
        }

        for (int i = 0; i < toPaint.length(); i++)
        {
            int index = toPaint.indexOf(toFind, i);
            if (index < 0)
            {
                break;
            }
            text.addAttribute(TextAttribute.BACKGROUND, new Color(255, 255, 170), index, index + toFind.length());
            text.addAttribute(TextAttribute.FOREGROUND, Color.BLACK, index, index + toFind.length());
            // Resumes the search just past the match, so matches never overlap. Example: finding
            // "AA" in "AAAA" marks positions 0-1 and 2-3, not 1-2.
            i = index + toFind.length() - 1;
        }
        
        return text;
    }

    /**
     * Returns the appropriate {@link Color color} for the foreground of the {@link Object value}
     * represented by the the specified {@link CellPaintContext context}, given the states of the
     * associated {@link PropertyTableHighlighter} instances.
     * 
     * @param paint the representative {@link CellPaintContext context} of the {@link Object value}.
     * @param defaultForeground the {@link Color} returned if there are no applicable
     *            {@link PropertyTableHighlighter highlighters}.
     * 
     * @return the foreground color of the last affecting {@link PropertyTableHighlighter} whose phase
     *         exceeds one half, or <code>defaultForeground</code> if there is none.
     */
    public static <T> Color adjustForegroundColorForHighlight(
                    CellPaintContext<T> paint,
                    Color defaultForeground)
    {

        // As with the text, the last affecting highlighter whose phase is above 0.5 decides the
        // color.
        Color result = defaultForeground;
        for (PropertyTableHighlighter highlighter : paint.getHighlighters())
        {
            Cell cell = new Cell(paint.getRowIndex(), paint.getColumnIndex(), paint.getValue());
            if (highlighter.isAffected(cell) && paint.getHighlightPhase(highlighter) > 0.5)
            {
                result = highlighter.getForegroundColor();
            }
        }

        return result;
    }

    /**
     * Draws the {@link GeneralPath}, rotated around the center of its bounds, to a
     * {@link BufferedImage}.
     * 
     * @param path the {@link GeneralPath} to paint.
     * 
     * @param color the {@link Color} to draw the {@link GeneralPath} in.
     * 
     * @param angle the {@link AffineTransform rotation angle} in radians.
     * 
     * @param text whether to {@link Graphics2D#fill(Shape) fill} (if <code>true</code>) or to
     *            {@link Graphics2D#draw(Shape) stroke} (if <code>false</code>) the {@link GeneralPath}.
     * 
     * @param roundUp whether to size the image as a square whose side exceeds the diagonal of the
     *            path's bounds.
     * 
     * @return an {@link Icon} showing the rotated {@link GeneralPath}.
     */
    public static Icon rotate(GeneralPath path, Color color, double angle, boolean text, boolean roundUp)
    {
        // Bounds are whole pixels. BufferedImage rejects a zero width or height, so a path with
        // empty bounds fails here unless roundUp is set (the diagonal is then at least 1).
        final Rectangle bounds = path.getBounds();
        int width = (int)bounds.getWidth();
        int height = (int)bounds.getHeight();
        if (roundUp)
        {
            // One more than the diagonal, so the shape fits whatever the angle. Example: bounds 30
            // x 40 give a 51 x 51 image.
            int diagonal = (int)Math.sqrt(bounds.getWidth() * bounds.getWidth() + bounds.getHeight()
                            * bounds.getHeight()) + 1;
            width = diagonal;
            height = diagonal;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The pivot is the center of the image. With roundUp the path is first shifted so that its
        // bounds sit in the middle of the larger square.
        final AffineTransform transform = AffineTransform.getRotateInstance(angle, width / 2.0, height / 2.0);
        transform.translate((width - bounds.getWidth()) / 2.0, (height - bounds.getHeight()) / 2.0);
        graphics.setTransform(transform);
        graphics.setColor(color);
        if (text)
        {
            graphics.fill(path);
        }
        else
        {
            graphics.draw(path);
        }
        // Releases the graphics once drawing is done; the image keeps its pixels.
        graphics.dispose();
        return new ImageIcon(image);
    }

    /**
     * Shortens the provided {@link String string}, replacing its end with an ellipsis, until it is
     * narrower than <code>length</code> pixels in the current {@link Font font} of the graphics.
     * 
     * @param graphics the {@link Graphics2D graphics} whose font is used for measuring.
     * @param content the {@link String} to trim.
     * @param length the available width in pixels.
     * 
     * @return the trimmed {@link String}.
     */
    public static String trim(Graphics2D graphics, String content, int length)
    {
        // Removes one more trailing character per step and appends "...". Example: "Hello" becomes
        // "Hell...", then "Hel...", until it is narrower than length. If even "..." alone is too
        // wide, the loop stops after all characters are gone and returns "...".
        String trimmed = content;
        final Font font = graphics.getFont();
        for (int i = 1; i <= content.length()
                        && font.getStringBounds(trimmed, graphics.getFontRenderContext()).getWidth() >= length; i++)
        {
            trimmed = content.substring(0, content.length() - i) + "...";
        }
        return trimmed;
    }

    /**
     * Divides a {@link Rectangle2D} into two equal <code>(width, height/2)</code> parts.
     * 
     * @param rectangle the {@link Rectangle2D} to be split into two parts.
     * @return an array of the upper and the lower {@link Rectangle2D}.
     */
    public static Rectangle2D[] splitVertically(Rectangle2D rectangle)
    {
        // The halves use double coordinates, so an odd height splits evenly. Example: height 5
        // gives two halves of 2.5.
        return new Rectangle2D[] {
                        new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(),
                                        rectangle.getHeight() / 2),
                        new Rectangle2D.Double(rectangle.getX(),
                                        rectangle.getY() + rectangle.getHeight() / 2,
                                        rectangle.getWidth(),
                                        rectangle.getHeight() / 2) };
    }

    /**
     * Fills the upper and the lower half of the specified {@link Rectangle2D rectangle} each with its
     * own vertical {@link GradientPaint gradient}.
     * 
     * @param graphics the {@link Graphics2D graphics} to fill.
     * @param rectangle the region to be filled.
     * @param color1Left the top color of the upper half.
     * @param color1Right the bottom color of the upper half.
     * @param color2Left the top color of the lower half.
     * @param color2Right the bottom color of the lower half.
     */
    public static void gradientFill(
                    Graphics2D graphics,
                    Rectangle2D rectangle,
                    Color color1Left,
                    Color color1Right,
                    Color color2Left,
                    Color color2Right)
    {
        Rectangle2D[] stripes = splitVertically(rectangle);
        // The x coordinates are both 0, so the gradient is purely vertical. It ends one pixel
        // above the half's bottom so the last pixel row gets the end color. Despite their names,
        // the "Left" colors are the top and the "Right" colors the bottom.
        graphics.setPaint(new GradientPaint(new Point2D.Double(0, stripes[0].getY()), color1Left,
                        new Point2D.Double(0, stripes[0].getY() + stripes[0].getHeight() - 1), color1Right));
        graphics.fill(stripes[0]);

        graphics.setPaint(new GradientPaint(new Point2D.Double(0, stripes[1].getY()), color2Left,
                        new Point2D.Double(0, stripes[1].getY() + stripes[1].getHeight() - 1), color2Right));
        graphics.fill(stripes[1]);
    }

    /**
     * Draws a rectangular border around the {@link RowPaintContext#getRowRect() row area}.
     * 
     * @param paint the representative {@link RowPaintContext context} of the {@link Object value}.
     * @param borderColor the {@link Color} of the border.
     * @param top if <code>true</code>, the border starts at the top of the row area and is one pixel
     *            shorter; otherwise it starts one pixel above the row area.
     */
    public static <T> void drawBorder(RowPaintContext<T> paint, Color borderColor, boolean top)
    {
        final Graphics2D graphics = paint.getGraphics();
        final Rectangle2D rowRect = paint.getRowRect();
        graphics.setColor(borderColor);
        // The outline extends one pixel past the row on the left and right. Example: row y=10,
        // height 20: with top it spans y 10 to 29; without, it spans 9 to 29, one pixel above the
        // row.
        final Rectangle2D.Double target = new Rectangle2D.Double(rowRect.getX() - 1, top ? rowRect.getY()
                : rowRect.getY() - 1, rowRect.getWidth() + 2, top ? rowRect.getHeight() - 1
                : rowRect.getHeight());

        graphics.draw(target);
    }

    /**
     * Returns a copy of the icon with its color channels scaled to 60%.
     */
    public static Icon makeDarkIcon(Icon icon)
    {
        final BufferedImage before = new BufferedImage(icon.getIconWidth(),
                        icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB);
        final BufferedImage after = new BufferedImage(icon.getIconWidth(),
                        icon.getIconHeight(),
                        BufferedImage.TYPE_INT_ARGB);

        final Graphics2D beforeGraphics = before.createGraphics();
        // The icon is painted with a null component, so it must not need one.
        icon.paintIcon(null, beforeGraphics, 0, 0);
        beforeGraphics.dispose();

        final float scaleFactor = 0.6f;
        // Red, green and blue are multiplied by 0.6 and alpha by 1, with zero offsets. Example: a
        // channel value of 200 becomes 120; transparency is unchanged.
        final RescaleOp op = new RescaleOp(new float[] { scaleFactor, scaleFactor, scaleFactor, 1f },
                        new float[4],
                        null);
        final Graphics2D afterGraphics = after.createGraphics();
        afterGraphics.drawImage(before, op, 0, 0);
        afterGraphics.dispose();
        return new ImageIcon(after);
    }
}

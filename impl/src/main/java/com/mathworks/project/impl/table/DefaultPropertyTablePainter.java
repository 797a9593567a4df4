/*
 * Paints a property table's grid lines, row backgrounds, cell text and expander arrows in a flat
 * style, with one light gray used for both grid lines and group rows. Each paint method draws
 * through the Graphics2D taken from a row or cell paint context and returns the color it used.
 * paintText swaps in a plain or bold variant of the caller's current font while drawing and
 * restores that font before returning. Text indentation and the expander position use the same
 * arithmetic, sixteen pixels per nesting level, so that from level 2 onward the expander sits one
 * level left of the row's text.
 */
package com.mathworks.project.impl.table;

import com.mathworks.mwswing.ColorUtils;
import com.mathworks.project.impl.settingsui.SettingsPaintingUtils;
import com.mathworks.services.ColorPrefs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

/**
 * Default property table painter.
 */
public class DefaultPropertyTablePainter<T> implements PropertyTablePainter<T> {

    /**
     * Expander box height; getExpanderRect centres it by subtracting half of it from the row's
     * midline.
     */
    private static final int EXPANDER_HEIGHT = 9;

    /**
     * Expander box width; with the +1 in getExpanderRect the rect is 6 pixels wide and 10 tall.
     */
    private static final int EXPANDER_WIDTH = 5;

    /**
     * Fill for grid lines and group rows; paintGroupBackground also returns it as the row color.
     */
    private static final Color GRAY_BACKGROUND_COLOR = new Color(240, 240, 240);

    /**
     * Text color for disabled leaf cells only, because the non-leaf branch in paintText is tested
     * first.
     */
    private static final Color DISABLED_FOREGROUND_COLOR = new Color(195, 195, 195);

    public int getGridLineHeight() {
        return 1;
    }

    public int getGridLineWidth() {
        return 1;
    }

    public void paintGridLine(Graphics2D graphics, Rectangle2D rect) {
        graphics.setColor(GRAY_BACKGROUND_COLOR);
        graphics.fill(rect);
    }

    /**
     * Fills the whole row with flat gray, applying no highlight, unlike the normal and selected
     * backgrounds.
     */
    public Color paintGroupBackground(RowPaintContext<T> context) {
        Graphics2D graphics = context.getGraphics();
        graphics.setColor(GRAY_BACKGROUND_COLOR);
        graphics.fill(context.getRowRect());
        return GRAY_BACKGROUND_COLOR;
    }

    /**
     * The helper paints the preference background with any highlight applied on top.
     */
    public Color paintNormalBackground(RowPaintContext<T> context) {
        Color backgroundColor = ColorPrefs.getBackgroundColor();
        PropertyTablePaintingUtils.paintBackgroundWithHighlight(context, backgroundColor);
        return backgroundColor;
    }

    public Color paintSelectedBackground(RowPaintContext<T> context) {
        // Expandable rows that may not be selected fall back to the normal look with the highlight
        // removed, so they get no selection fill; paintText marks them with a dotted box instead.
        if (context.isExpandable() && !context.isSelectingExandableRowsAllowed()) {
            return paintNormalBackground(context.withoutHighlight());
        }
        Color selectionBackgroundColor = ColorUtils.getSelectionBackgroundColor();
        // Unfocused selection uses a color derived from the component rather than the focused
        // selection color.
        if (!context.isFocused()) {
            selectionBackgroundColor = ColorUtils.getUnfocusedSelectionBackgroundColor(context.getComponent());
        }
        PropertyTablePaintingUtils.paintBackgroundWithHighlight(context, selectionBackgroundColor);
        return selectionBackgroundColor;
    }

    public Color paintText(CellPaintContext<T> context) {

        // Precedence: non-leaf rows take a contrasting variant of a fixed color, then disabled,
        // then selected, otherwise the preference text color.
        Color textColor = ColorPrefs.getTextColor();
        if (!context.isLeaf()) {
            textColor = ColorUtils.getContrastingForegroundVariant(ColorPrefs.getBackgroundColor(), new Color(143, 158, 177));
        } else if (context.isDisabled()) {
            textColor = DISABLED_FOREGROUND_COLOR;
        } else if (context.isSelected()) {
            textColor = ColorUtils.getSelectionForegroundColor();
        }

        Graphics2D graphics = context.getGraphics();

        FontMetrics fontMetrics = graphics.getFontMetrics();
        // Space left over after the font's ascent plus descent; half of it is added above the
        // baseline to centre the text, e.g. line height 20, ascent 12, descent 4 gives extra 4 and
        // a baseline 14 below the cell top.
        int extraHeight = context.getLineHeight() - (fontMetrics.getAscent() + fontMetrics.getDescent());
        // Column 0 indents 3 + 16 per nesting level, treating level 0 as 1: levels 0 and 1 give
        // 19, level 2 gives 35; other columns indent 3.
        int indent = context.getColumnIndex() == 0 ? 3 + 16 * Math.max(context.getNestLevel(), 1) : 3;
        int linkWidth = 0;
        if (context.getLink() != null) {
            // Reserves the link's preferred width plus the 10-pixel gap used when the link is
            // placed below.
            linkWidth = (int)(context.getLink().getPreferredSize().getWidth() + 10);
        }

        // A space stands in for empty text because TextLayout rejects an empty string.
        String s = context.getText().isEmpty() ? " " : context.getText();

        Font baseFont = graphics.getFont();
        Font textFont;
        // Group rows and non-default values are drawn bold.
        if (context.isLeaf() && !context.isNonDefault()) {
            textFont = baseFont.deriveFont(Font.PLAIN);
        } else {
            textFont = baseFont.deriveFont(Font.BOLD);
        }
        // The font is set before trimming so the width measurement matches the font actually
        // drawn; the available width excludes the indent and link space.
        graphics.setFont(textFont);
        AttributedString attributed = new AttributedString(SettingsPaintingUtils.trim(graphics, s, (int)(context.getCellRect().getWidth() - indent - linkWidth)));
        attributed.addAttribute(TextAttribute.FONT, textFont);

        Color color = PropertyTablePaintingUtils.adjustForegroundColorForHighlight(context, textColor);
        // Phases below 1 fade the text in by alpha = phase × 255, e.g. 0.5 gives 127.
        if (context.getDataChangePhase() < 1) {
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (context.getDataChangePhase() * 255));
        }
        attributed = PropertyTablePaintingUtils.adjustTextForHighlight(context, attributed, textFont);
        if (context.matchesSearch()) {
            attributed = PropertyTablePaintingUtils.markSearchMatch(context, attributed);
        }
        graphics.setColor(color);

        TextLayout layout = new TextLayout(attributed.getIterator(), graphics.getFontRenderContext());

        int textX = (int)context.getCellRect().getX() + indent;
        // Numeric columns right-align the text against a column-supplied margin that depends on
        // whether a decimal point is present and on hidden digits, but are clamped so text never
        // starts left of the indent.
        if (context.getColumn().isNumericallyAligned()) {
            int idx = s.indexOf(".");
            if (idx < 0) {
                idx = s.length();
            }
            int rightMargin = context.getColumn().getRightMargin(idx < s.length(),
                                                                 context.getColumn().hasHiddenDigits(context.getValue(), s, graphics, context.getCellRect()),
                                                                 graphics);
            int rightAlignedX = (int)(context.getCellRect().getX() + context.getCellRect().getWidth() - rightMargin - layout.getBounds().getWidth());
            textX = (int) Math.max(context.getCellRect().getX() + indent, rightAlignedX);
        }

        // Baseline = cell top + ascent + half the extra height.
        layout.draw(graphics,
                    textX,
                    (int)(context.getCellRect().getY() + fontMetrics.getAscent() + extraHeight / 2.0));

        // Dotted box around the first-column text of a selected row that cannot be selected,
        // matching the fallback in paintSelectedBackground; the previous stroke is restored
        // afterwards.
        if (context.isSelected() && context.isExpandable() && !context.isSelectingExandableRowsAllowed() && context.getColumnIndex() == 0) {
            Stroke stroke = graphics.getStroke();
            graphics.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.5f, new float[] { 1.5f }, 0));
            graphics.draw(new Rectangle2D.Double(context.getCellRect().getX() + indent - 1.5,
                                                 context.getCellRect().getY() + 2,
                                                 layout.getBounds().getWidth() + 3,
                                                 context.getCellRect().getHeight() - 4));
            graphics.setStroke(stroke);
        }
        // The link sits 10 pixels right of the text, measured from the indent rather than from
        // textX, and is centred vertically; the graphics is translated to the link's origin for
        // painting and translated back.
        if (context.getLink() != null) {
            Dimension preferredSize = context.getLink().getPreferredSize();
            context.getLink().setFont(graphics.getFont());
            context.getLink().setBounds((int) (context.getCellRect().getX() + indent + layout.getBounds().getWidth() + 10),
                                        (int) (context.getCellRect().getY() + context.getCellRect().getHeight()/2 - preferredSize.getHeight() /2),
                                        (int) preferredSize.getWidth(),
                                        (int) preferredSize.getHeight());
            graphics.translate(context.getLink().getX(), context.getLink().getY());
            context.getLink().paint(graphics);
            graphics.translate(-context.getLink().getX(), -context.getLink().getY());
        }
        // Restores the caller's font, which was replaced by the plain or bold variant.
        graphics.setFont(baseFont);
        return color;
    }

    /**
     * paintExpander here distinguishes only phase 0 from every other phase.
     */
    public int getCollapsedPhaseIndex() {
        return 1;
    }

    public Rectangle2D getExpanderRect(RowPaintContext<T> context) {
        Rectangle2D rowRect = context.getRowRect();

        double y1 = rowRect.getY() + rowRect.getHeight()/2 - EXPANDER_HEIGHT/2.0;
        // x offset is max(8, 3 + 16 × (level − 1)), with negative levels treated as 0: levels 0–1
        // give 8, level 2 gives 19, level 3 gives 35.
        double x1 = rowRect.getX() + Math.max(8, 3 + Math.max(0, context.getNestLevel() - 1) * 16);
        double x2 = x1 + EXPANDER_WIDTH;
        double y2 = y1 + EXPANDER_HEIGHT;
        return new Rectangle2D.Double(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    /**
     * Antialiasing is switched on for the triangle and set to off at the end, not restored to its
     * earlier value.
     */
    public void paintExpander(RowPaintContext<T> context) {
        Graphics2D graphics = context.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        GeneralPath path = new GeneralPath();

        Rectangle2D expanderRect = getExpanderRect(context);
        // Phase 0 draws a 6×6 right triangle with its right angle at the bottom right; other
        // phases draw a 4-wide, 8-tall triangle with its apex at the right middle.
        if (context.getExpansionPhase() == 0) {
            double y1 = (int) expanderRect.getY() + 2;
            double x1 = (int) expanderRect.getX();
            double x2 = x1 + 6;
            double y2 = y1 + 6;

            path.append(new Line2D.Double(x1, y2, x2, y2), true);
            path.append(new Line2D.Double(x2, y2, x2, y1), true);
            path.append(new Line2D.Double(x2, y1, x1, y2), true);
        } else {
            double y1 = (int) expanderRect.getY();
            double x1 = (int) expanderRect.getX();
            double x2 = x1 + 4;
            double y2 = y1 + 8;
            double yMid = (y1 + y2) / 2;

            path.append(new Line2D.Double(x1, y1, x2, yMid), true);
            path.append(new Line2D.Double(x2, yMid, x1, y2), true);
            path.append(new Line2D.Double(x1, y2, x1, y1), true);
        }

        // When selection of expandable rows is allowed, a selected row's triangle is filled white
        // in either shape; otherwise phase 0 is filled black and other phases are outlined in
        // gray.
        if (context.isSelected() && context.isSelectingExandableRowsAllowed()) {
            graphics.setColor(Color.WHITE);
            graphics.fill(path);
        } else {
            if (context.getExpansionPhase() == 0) {
                graphics.setColor(Color.BLACK);
                graphics.fill(path);
            } else {
                graphics.setColor(new Color(166, 166, 166));
                graphics.draw(path);
            }
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
}

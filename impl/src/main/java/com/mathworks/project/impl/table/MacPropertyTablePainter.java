/*
 * Paints a property table in a Mac-like style: no grid lines, gradient group rows with a border,
 * striped ordinary rows, and a selection fill that changes with focus. Each paint method draws
 * through the Graphics2D from the row or cell context and returns the color it used. paintText
 * trims and lays out plain or bold text, may add a pair of dropdown arrows for finite-valued cells
 * and an embedded link component, and restores the caller's font at the end. The expander is a
 * single triangle rotated by an angle proportional to the expansion phase divided by
 * getCollapsedPhaseIndex, so phases 0 and 6 are its two end positions.
 */
package com.mathworks.project.impl.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Mac look-and-feel property table painter.
 */
public class MacPropertyTablePainter<T> implements PropertyTablePainter<T> {

    /**
     * Border color passed to drawBorder for group rows.
     */
    private static final Color MAC_GROUP_BORDER_COLOR = new Color(192, 192, 192);

    /**
     * The four colors below are passed in order to gradientFill as the group row's top and bottom
     * stops.
     */
    private static final Color MAC_GROUP_BACKGROUND_TOP_1 = new Color(236, 238, 249);

    private static final Color MAC_GROUP_BACKGROUND_TOP_2 = new Color(225, 229, 242);

    private static final Color MAC_GROUP_BACKGROUND_BOTTOM_1 = new Color(217, 220, 236);

    private static final Color MAC_GROUP_BACKGROUND_BOTTOM_2 = new Color(189, 193, 211);

    /**
     * Text color for unselected, enabled group rows.
     */
    private static final Color MAC_GROUP_HEADER_FOREGROUND = new Color(56, 57, 59);

    /**
     * Stripe color for rows with an odd marked index.
     */
    private static final Color MAC_ROW_BACKGROUND_1 = new Color(237, 243, 254);

    /**
     * Being static final, the look-and-feel value is read once when the class is initialised.
     */
    private static final Color MAC_ROW_BACKGROUND_2 = UIManager.getColor("Table.background");   // The 'normal' color can depend on the system wide look and feel color scheme.

    /**
     * Selection fill while the table is focused; the unfocused variant follows.
     */
    private static final Color MAC_SELECTED_ROW_BACKGROUND = new Color(56, 117, 215);

    private static final Color MAC_SELECTED_UNFOCUSED_ROW_BACKGROUND = new Color(215, 215, 215);

    /**
     * Foreground for selected text, dropdown arrows and the expander when the table is focused.
     */
    private static final Color MAC_SELECTED_FOREGROUND = Color.WHITE;

    /**
     * Selected-text color when the table is not focused.
     */
    private static final Color MAC_SELECTED_UNFOCUSED_FOREGROUND = Color.BLACK;

    /**
     * Expander color when neither selected-and-focused nor pressed.
     */
    private static final Color MAC_REGULAR_EXPANDER_COLOR = new Color(152, 152, 152);

    /**
     * Dropdown arrow color for enabled cells not selected in a focused table.
     */
    private static final Color MAC_REGULAR_FINITE_DROPDOWN_COLOR = new Color(81, 81, 81);

    private static final Color MAC_DEFAULT_FOREGROUND = Color.BLACK;

    /**
     * Used for disabled text and arrows, and also for a pressed expander on a focused selected
     * row.
     */
    private static final Color MAC_DISABLED_FOREGROUND = new Color(195, 195, 195);

    /**
     * With the +1 in getExpanderRect the expander rect is 9 tall and 11 wide.
     */
    private static final double MAC_EXPANDER_HEIGHT = 8;

    private static final double MAC_EXPANDER_WIDTH = 10;

    /**
     * Zero-sized grid lines, matching the empty paintGridLine.
     */
    public int getGridLineHeight() {
        return 0;
    }

    public int getGridLineWidth() {
        return 0;
    }

    public void paintGridLine(Graphics2D graphics, Rectangle2D rect) {

    }

    /**
     * The top gradient color is returned as the row's representative background.
     */
    public Color paintGroupBackground(RowPaintContext<T> context) {
        PropertyTablePaintingUtils.gradientFill(context.getGraphics(),
                                                context.getRowRect(),
                                                MAC_GROUP_BACKGROUND_TOP_1,
                                                MAC_GROUP_BACKGROUND_TOP_2,
                                                MAC_GROUP_BACKGROUND_BOTTOM_1,
                                                MAC_GROUP_BACKGROUND_BOTTOM_2);

        // The border flag is true for every row except row 0.
        PropertyTablePaintingUtils.drawBorder(context, MAC_GROUP_BORDER_COLOR, context.getRowIndex() > 0);
        return MAC_GROUP_BACKGROUND_TOP_1;
    }

    public Color paintNormalBackground(RowPaintContext<T> context) {
        // Odd marked indices get the stripe color, even ones the look-and-feel background; a
        // negative odd index yields −1 from %, so it takes the look-and-feel color too.
        Color color = context.getMarkedRowIndex() % 2 > 0 ? MAC_ROW_BACKGROUND_1 : MAC_ROW_BACKGROUND_2;
        PropertyTablePaintingUtils.paintBackgroundWithHighlight(context, color);
        return color;
    }

    /**
     * Every selected row receives the fill, expandable or not.
     */
    public Color paintSelectedBackground(RowPaintContext<T> context) {
        Color color = MAC_SELECTED_ROW_BACKGROUND;
        if (!context.isFocused()) {
            color = MAC_SELECTED_UNFOCUSED_ROW_BACKGROUND;
        }
        PropertyTablePaintingUtils.paintBackgroundWithHighlight(context, color);
        return color;
    }

    public Color paintText(CellPaintContext<T> context) {
        // Disabled wins; otherwise selected cells use white when focused or black when not,
        // unselected leaves stay black, and unselected group rows use the header color.
        Color color = MAC_DEFAULT_FOREGROUND;
        if (context.isDisabled()) {
            color = MAC_DISABLED_FOREGROUND;
        } else if (context.isLeaf() || context.isSelected()) {
            if (context.isSelected()) {
                color = context.isFocused() ? MAC_SELECTED_FOREGROUND : MAC_SELECTED_UNFOCUSED_FOREGROUND;
            }
        } else {
            color = MAC_GROUP_HEADER_FOREGROUND;
        }

        Graphics2D graphics = context.getGraphics();
        Rectangle2D cellRect = context.getCellRect();

        FontMetrics fontMetrics = graphics.getFontMetrics();
        // Same vertical centring and indentation arithmetic as the default painter.
        int extraHeight = context.getLineHeight() - (fontMetrics.getAscent() + fontMetrics.getDescent());
        int indent = context.getColumnIndex() == 0 ? 3 + 16 * Math.max(context.getNestLevel(), 1) : 3;

        Font baseFont = graphics.getFont();
        Font textFont;
        // Group rows and non-default values are drawn bold.
        if (context.isLeaf() && !context.isNonDefault()) {
            textFont = baseFont.deriveFont(Font.PLAIN);
        } else {
            textFont = baseFont.deriveFont(Font.BOLD);
        }
        graphics.setFont(textFont);

        int linkWidth = 0;
        if (context.getLink() != null) {
            // Reserves the link width plus the 14-pixel gap used when the link is placed below.
            linkWidth = (int)(context.getLink().getPreferredSize().getWidth() + 14);
        }

        // A space stands in for empty text because TextLayout rejects an empty string.
        String s = context.getText().isEmpty() ? " " : context.getText();

        // The trim width also reserves 9 pixels for the dropdown arrows when the cell has a finite
        // value set.
        AttributedString attributed = new AttributedString(PropertyTablePaintingUtils.trim(graphics, s, (int)(cellRect.getWidth() - indent - (context.isFiniteValue() ? 9 : 0) - linkWidth)));
        attributed.addAttribute(TextAttribute.FONT, textFont);

        Color foreground = PropertyTablePaintingUtils.adjustForegroundColorForHighlight(context, color);
        // Phases below 1 fade the text in by alpha = phase × 255.
        if (context.getDataChangePhase() < 1) {
            foreground = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), (int) (context.getDataChangePhase() * 255));
        }

        attributed = PropertyTablePaintingUtils.adjustTextForHighlight(context, attributed, textFont);
        if (context.matchesSearch()) {
            attributed = PropertyTablePaintingUtils.markSearchMatch(context, attributed);
        }
        graphics.setColor(foreground);

        TextLayout layout = new TextLayout(attributed.getIterator(), graphics.getFontRenderContext());

        int textX = (int)context.getCellRect().getX() + indent;
        // Numeric columns right-align against the column's margin, clamped so text never starts
        // left of the indent.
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

        layout.draw(graphics,
                    textX,
                    (int)(cellRect.getY() + fontMetrics.getAscent() + extraHeight / 2.0));

        // Two filled 5-wide arrows 4 pixels right of the text: for a cell at y 0 and 20 tall, the
        // up arrow spans y 4–8 and the down arrow y 11–15.
        if (context.isFiniteValue()) {
            Color dropdownColor = MAC_REGULAR_FINITE_DROPDOWN_COLOR;
            if (context.isDisabled()) {
                dropdownColor = MAC_DISABLED_FOREGROUND;
            } else if (context.isSelected() && context.isFocused()) {
                dropdownColor = MAC_SELECTED_FOREGROUND;
            }

            graphics.setColor(dropdownColor);
            double x1 = cellRect.getX() + indent + layout.getBounds().getWidth() + 4;
            double x2 = x1 + 5;
            double xMid = (x1 + x2) / 2;
            double y1 = cellRect.getY() + cellRect.getHeight() / 2 - 6;
            double y2 = cellRect.getY() + cellRect.getHeight() / 2 + 1;
            double middleOffset = 4;

            GeneralPath arrowUp = new GeneralPath();
            arrowUp.append(new Line2D.Double(x1, y1 + middleOffset, xMid, y1), true);
            arrowUp.append(new Line2D.Double(xMid, y1, x2, y1 + middleOffset), true);
            arrowUp.append(new Line2D.Double(x2, y1 + middleOffset, x1, y1 + middleOffset), true);

            GeneralPath arrowDown = new GeneralPath();
            arrowDown.append(new Line2D.Double(x1, y2, x2, y2), true);
            arrowDown.append(new Line2D.Double(x2, y2, xMid, y2 + middleOffset), true);
            arrowDown.append(new Line2D.Double(xMid, y2 + middleOffset, x1, y2), true);

            // The previous antialiasing hint is saved so it can be restored after the arrows are
            // filled.
            Object renderingHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            graphics.fill(arrowUp);
            graphics.fill(arrowDown);

            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
        }

        // The link goes 14 pixels right of the text, centred vertically, leaving room for the
        // arrows; the graphics is translated to its origin for painting and back.
        if (context.getLink() != null) {
            JComponent link = context.getLink();
            Dimension preferredSize = link.getPreferredSize();
            link.setFont(graphics.getFont());
            link.setBounds((int) (cellRect.getX() + indent + layout.getBounds().getWidth() + 14),
                                         (int) (cellRect.getY() + cellRect.getHeight()/2 - preferredSize.getHeight() /2),
                                         (int) preferredSize.getWidth(),
                                         (int) preferredSize.getHeight());
            graphics.translate(context.getLink().getX(), context.getLink().getY());
            context.getLink().paint(graphics);
            graphics.translate(-context.getLink().getX(), -context.getLink().getY());
        }
        // Restores the caller's font.
        graphics.setFont(baseFont);
        return foreground;
    }

    /**
     * Phase that corresponds to a full quarter turn of the expander in paintExpander.
     */
    public int getCollapsedPhaseIndex() {
        return 6;
    }

    public Rectangle2D getExpanderRect(RowPaintContext<T> context) {
        Rectangle2D rowRect = context.getRowRect();

        double y1 = rowRect.getY() + rowRect.getHeight()/2 - MAC_EXPANDER_HEIGHT/2;
        // Same horizontal placement as the default painter: levels 0–1 give 8, level 2 gives 19.
        double x1 = rowRect.getX() + Math.max(8, 3 + Math.max(0, context.getNestLevel() - 1) * 16);
        double x2 = x1 + MAC_EXPANDER_WIDTH;
        double y2 = y1 + MAC_EXPANDER_HEIGHT;
        return new Rectangle2D.Double(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    public void paintExpander(RowPaintContext<T> context) {
        Graphics2D graphics = context.getGraphics();
        Object renderingHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        GeneralPath path = new GeneralPath();
        Rectangle2D expanderRect = getExpanderRect(context);

        // The triangle is built at the origin and placed by paintIcon: for the 11×9 rect, x2 = 10,
        // y2 = 8 and xMid = 5, giving a top edge with its apex at the bottom centre.
        double x1 = 0;
        double y1 = 0;
        double x2 = (int) (expanderRect.getWidth() - 1);
        double y2 = (int) (expanderRect.getHeight() - 1);
        double xMid = (int) (expanderRect.getWidth() / 2);

        path.append(new Line2D.Double(x1, y1, xMid, y2), true);
        path.append(new Line2D.Double(xMid, y2, x2, y1), true);
        path.append(new Line2D.Double(x2, y1, x1, y1), true);

        // Selected in a focused table uses white, or the disabled gray while pressed; otherwise
        // pressed uses black and the default is gray.
        Color color = MAC_REGULAR_EXPANDER_COLOR;
        if (context.isSelected() && context.isFocused()) {
            color = MAC_SELECTED_FOREGROUND;
            if (context.isPressed()) {
                color = MAC_DISABLED_FOREGROUND;
            }
        } else if (context.isPressed()) {
            color = Color.BLACK;
        }

        // Angle = −π/2 × phase / 6, e.g. 0 at phase 0, −π/4 at phase 3 and −π/2 at phase 6.
        Icon icon = PropertyTablePaintingUtils.rotate(path, color, -Math.PI/2*((double) context.getExpansionPhase()/getCollapsedPhaseIndex()), true, false);

        icon.paintIcon(null, graphics, (int)expanderRect.getX(), (int)expanderRect.getY());

        // Restores the antialiasing hint saved on entry.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
    }


}

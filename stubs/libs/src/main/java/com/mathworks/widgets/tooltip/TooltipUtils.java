/*
 * Stand-in for the maker's library: the colours and font of tooltips, taken from the look and feel.
 */
package com.mathworks.widgets.tooltip;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

public final class TooltipUtils {

    private TooltipUtils() {
    }

    public static Color getTooltipBackground() {
        final Color color = UIManager.getColor("ToolTip.background");
        return color != null ? color : new Color(255, 255, 225);
    }

    public static Color getTooltipFontColor() {
        final Color color = UIManager.getColor("ToolTip.foreground");
        return color != null ? color : Color.BLACK;
    }

    /** The font for HTML text in tips. */
    public static Font getTooltipHtmlFont() {
        final Font font = UIManager.getFont("ToolTip.font");
        return font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }
}

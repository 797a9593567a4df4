/*
 * A flat look for a top-placed tabbed pane, built by overriding painting hooks of the basic Swing
 * tab UI. Every tab gets the same width, sized from the longest title. The selected tab gets a
 * white-to-light vertical gradient and unselected tabs a solid tint, each with thin top and side
 * borders. A single baseline under the tab row is left open beneath the selected tab, so that tab
 * reads as joined to the content. The base class's selected-tab padding, label shift, focus ring,
 * text-icon gap and content and tab-area insets are turned off, and icons of unselected tabs are
 * drawn with half their saturation.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.mwswing.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

/** This class overrides painting in the base <code>BasicTabbedPaneUI</code> to provide flatter
  * tabs.
  */
public class DeploymentTabbedPaneUI extends BasicTabbedPaneUI
{
    private static final Color TAB_GRADIENT_TOP = Color.WHITE; 
    /**
     * Like the other tab colours below, this maps a fixed RGB value into the current colour
     * scheme, relative to a UI default colour, so the tabs follow the active look and feel.
     */
    private static final Color TAB_GRADIENT_BOTTOM = ColorUtils.convertToCurrentColorScheme(
        new Color(251, 251, 251), UIManager.getColor("MenuBar.background")); 
    private static final Color UNSELECTED_TAB_BACKGROUND = ColorUtils.convertToCurrentColorScheme(
        new Color(243, 241, 246), UIManager.getColor("MenuBar.background")); 
    private static final Color TAB_BORDER = ColorUtils.convertToCurrentColorScheme(
        new Color(128, 128, 128), UIManager.getColor("control")); 
    private static final Color UNSELECTED_TAB_BORDER = ColorUtils.convertToCurrentColorScheme(
        new Color(158, 156, 159), UIManager.getColor("control")); 
    private static final Color TAB_TEXT_COLOR = UIManager.getColor("Label.foreground"); 
    private static final Color UNSELECTED_TAB_TEXT_COLOR =
        ColorUtils.convertToCurrentColorScheme(Color.BLACK, UIManager.getColor("control")); 
    /**
     * Adds four pixels above and below each tab label and nothing at the sides, since
     * calculateTabWidth adds its own horizontal room.
     */
    private static final Insets TAB_INSETS = new Insets(4, 0, 4, 0);
    private static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0); 

    /**
     * Fills one tab's face, then repaints the baseline under the tab row, because filling a tab
     * can cover part of that line.
     */
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected)
    {
        Graphics2D g2d = (Graphics2D) g.create();
        if (isSelected)
        {
            // Both gradient points share the same x, so the gradient runs only vertically, from
            // white just below the top edge to the lighter bottom colour one pixel above the
            // bottom.
            g2d.setPaint(new GradientPaint(
                new Point2D.Double(w / 2f, y + 1), TAB_GRADIENT_TOP,
                new Point2D.Double(w / 2f, y + h - 1), TAB_GRADIENT_BOTTOM));
        }
        else
        {
            g2d.setColor(UNSELECTED_TAB_BACKGROUND);
        }
        assert (tabPlacement == TOP);
        // The fill leaves one pixel free on the left for tabs after the first, where
        // paintTabBorder draws a left edge, and frees pixels on the right for the right edge. For
        // example, a tab at x 80 with w 80 and index 1 is filled from 81 with width 77, while tab
        // 0 at x 0 is filled from 0 with width 78.
        g2d.fill(new Rectangle2D.Double(x + (tabIndex == 0 ? 0 : 1), y + 1, 
            w - (tabIndex == 0 ? 2 : 3), h - 1));
        
        // Passes the pane's own placement and selection, not this tab's, so the line always gaps
        // under the currently selected tab.
        paintContentBorder(g2d, tabPane.getTabPlacement(), tabPane.getSelectedIndex());
        g2d.dispose();
    }

    /**
     * Left empty, so no focus rectangle is drawn around the focused tab title.
     */
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, 
            Rectangle iconRect, Rectangle textRect, boolean isSelected)
    {
    }

    /**
     * Draws the top edge and the right edge of each tab. The left edge is drawn only for tabs
     * after the first, so tab 0 has no line on its left side.
     */
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected) 
    {
        assert (tabPlacement == TOP);
        Graphics2D g2d = (Graphics2D) g.create();
        if (isSelected)
        {
            g2d.setColor(TAB_BORDER);
        }
        else
        {
            g2d.setColor(UNSELECTED_TAB_BORDER);
        }
        if (tabIndex > 0)
        {
            g2d.drawLine(x, y, x, y + h - 1);
        }
        g2d.drawLine(x, y, x + w - 1, y);
        g2d.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g2d.dispose();
    }

    /**
     * Returns zero, so the selected label is not nudged sideways the way the base UI offsets it.
     */
    protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected)
    {
        return 0;
    }
    
    protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected)
    {
        return 0;
    }

    /**
     * Uses the standard layout but makes padSelectedTab do nothing, so the selected tab keeps the
     * same bounds as the others and lines up with the fixed-width tabs.
     */
    protected LayoutManager createLayoutManager()
    {
        return new BasicTabbedPaneUI.TabbedPaneLayout()
        {
            protected void padSelectedTab(int tabPlacement, int selectedIndex)
            {
            }
        };
    }

    /**
     * Draws the title in the selected or unselected text colour and underlines the mnemonic
     * character. The assertions expect an enabled tab and a plain title with no HTML text view.
     */
    protected void paintText(Graphics graphics, int tabPlacement, Font font, FontMetrics metrics,
            int tabIndex, String title, Rectangle textRect, boolean isSelected)
    {
        assert (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex));
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setFont(font);

        View v = getTextViewForTab(tabIndex);
        assert (v == null);

        int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
        g2d.setColor(isSelected ? TAB_TEXT_COLOR : UNSELECTED_TAB_TEXT_COLOR);
        SwingUtilities2.drawStringUnderlineCharAt(tabPane, g2d, title, mnemIndex,
            textRect.x, textRect.y + metrics.getAscent());
        g2d.dispose();
    }

    protected Insets getTabInsets(int tabPlacement, int tabIndex)
    { 
        return TAB_INSETS;
    }

    /**
     * Ignores the tab index and returns the widest title among all tabs plus 26 pixels, so every
     * tab is the same width. For example, titles measuring 40 and 54 pixels give 80 for each tab.
     */
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
    {
        View v = getTextViewForTab(tabIndex);
        assert (v == null);
        
        int maxWidth = 0;
        for (int idx = 0; idx < tabPane.getTabCount(); idx++)
        {
            maxWidth = Math.max(maxWidth, metrics.stringWidth(tabPane.getTitleAt(idx)));
        }
        
        return maxWidth + 26;
    }

    /**
     * Places the icon itself rather than using iconRect.x. Its x is the shared tab width times the
     * index plus 10. For example, with tabs 80 wide, tab 2 draws its icon at 170. If any tab sits
     * on a different row from the one before it, meaning the tabs have wrapped, every icon is
     * drawn at x 10 instead. The y position still comes from iconRect.
     */
    protected void paintIcon(Graphics g, int tabPlacement, int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected)
    {
        if (icon != null)
        {
            Icon iconToPaint = icon;
            if (!isSelected)
            {
                iconToPaint = dim(icon);
            }

            Rectangle prevRect = new Rectangle();
            int iconX = (calculateTabWidth(tabPlacement, tabIndex, getFontMetrics()) * tabIndex) + 10;

            for (int i = 0; i < tabPane.getTabCount(); i++)
            {
                Rectangle tabRect = new Rectangle();
                getTabBounds(i, tabRect);
                if (i > 0 && tabRect.y != prevRect.y)
                {
                    iconX = 10;
                    break;
                }
                prevRect = tabRect;
            }
            iconToPaint.paintIcon(tabPane, g, iconX, iconRect.y);
        }
    }
    
    protected void installDefaults()
    {
        super.installDefaults();

        // With no gap between icon and text, the base layout does not reserve space for an icon;
        // paintIcon chooses its own x.
        textIconGap = 0;
    }

    /**
     * Draws one horizontal line at the bottom of the first tab row, across the whole pane width,
     * leaving a gap under the selected tab. For example, with the selected tab at x 80 and width
     * 80, segments run from 0 to 80 and from 159 to the pane width. For index 0 only the right
     * segment is drawn, and with no selection the line is unbroken. It returns early when there
     * are no tab rectangles, since it reads rects[0].
     */
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
    {
        if (rects.length == 0)
        {
            return;
        }

        // getTabBounds writes into the shared calcRect field, so selectRect is that reused
        // rectangle and is valid only during this call.
        Rectangle selectRect = (selectedIndex < 0) ? null :
            getTabBounds(selectedIndex, calcRect);
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(TAB_BORDER);

        int bottom = rects[0].height - 1;

        if (selectRect != null)
        {
            if (selectedIndex > 0)
            {
                g2d.drawLine(0, bottom, selectRect.x, bottom);
            }
            g2d.drawLine(selectRect.x + selectRect.width - 1, bottom,
                tabPane.getWidth(), bottom);
        }
        else
        {
            g2d.drawLine(0, bottom, tabPane.getWidth(), bottom);
        }
        g2d.dispose();
    }

    protected Insets getContentBorderInsets(int tabPlacement)
    {
        return ZERO_INSETS; 
    }

    protected Insets getTabAreaInsets(int tabPlacement)
    {
        return ZERO_INSETS;
    }

    /**
     * Copies the icon into an ARGB image, painted with no component. It then halves the saturation
     * of every pixel whose alpha is above zero, keeping that pixel's alpha, hue and brightness.
     * Fully transparent pixels are left as they are. For example, opaque pure red (saturation 1,
     * brightness 1) becomes about (255, 128, 128).
     */
    private static Icon dim(Icon icon)
    {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
            BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, (Graphics2D) image.getGraphics(), 0, 0);
        for (int x = 0; x < image.getWidth(); x++)
        {
            for (int y = 0; y < image.getHeight(); y++)
            {
                int a = image.getRGB(x, y) >>> 24;
                Color c = new Color(image.getRGB(x, y));
                if (a > 0)
                {
                    float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
                    hsb[1] *= 0.5;
                    // HSBtoRGB returns an opaque colour, so its alpha byte is masked off and the
                    // original alpha is shifted back into the top eight bits.
                    image.setRGB(x, y, (a << 24) | (Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0x00ffffff));
                }
            }
        }
        return new ImageIcon(image);
    }
}

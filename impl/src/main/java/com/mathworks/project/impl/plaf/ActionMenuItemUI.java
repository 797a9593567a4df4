/*
 * Paints a menu item whose icon sits at a fixed left position and whose accelerator text lines up
 * with the widest accelerator of its sibling items. paintMenuItem builds the accelerator string
 * from the item's KeyStroke and calls layoutMenuItem to fill the icon, text, accelerator, check
 * and arrow rectangles inside the item's insets. It then paints background, icon, text,
 * accelerator and arrow in that order. When the item has no icon, layoutMenuItem lays it out with
 * a default icon, so text in items without an icon starts where it would beside one. The graphics
 * font and color are changed while painting and put back before paintMenuItem returns.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.common.icons.DocumentIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.text.View;

import sun.swing.SwingUtilities2;

public class ActionMenuItemUI extends BasicMenuItemUI
{
    /**
     * Read once when the class loads; it separates the modifier names from the key name in the
     * accelerator text, for example between "Ctrl" and "S".
     */
    private static final String acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");

    /**
     * Client property key looked up on the item's parent; when set, it holds the width that every
     * accelerator in that parent is aligned to.
     */
    private static final String MAX_ACC_WIDTH = "maxAccWidth";

    /**
     * Each rectangle passed to layoutMenuItem is filled in place by that call, so every painting
     * step below depends on the layout running first.
     */
    protected void paintMenuItem(Graphics graphics,
                                 JComponent component,
                                 Icon aIcon,
                                 Icon arrowIcon,
                                 Color aBackground,
                                 Color aForeground,
                                 int aDefaultTextIconGap)
    {
        Icon checkIcon = null;
        
        Rectangle viewRect = new Rectangle(0, 0, 0, 0);
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();
        Rectangle acceleratorRect = new Rectangle();
        Rectangle checkRect = new Rectangle();
        Rectangle arrowRect = new Rectangle();
        viewRect = new Rectangle( Short.MAX_VALUE, Short.MAX_VALUE );
        Rectangle labelRect = new Rectangle();

        JMenuItem mi = (JMenuItem) component;
        ButtonModel model = mi.getModel();

        // Calculate the layout rect, taking into account the insets
        int menuWidth = mi.getWidth();
        int menuHeight = mi.getHeight();
        Insets insets = component.getInsets();

        // Shrinks the item bounds by its insets: for a 200-wide item with left inset 4 and right
        // inset 6, the view starts at x 4 and is 200 - (6 + 4) = 190 wide; the height is reduced
        // the same way with top and bottom.
        viewRect.setBounds( 0, 0, menuWidth, menuHeight);
        viewRect.x += insets.left;
        viewRect.y += insets.top;
        viewRect.width -= (insets.right + viewRect.x);
        viewRect.height -= (insets.bottom + viewRect.y);

        // Save the original graphics font
        Font holdf = graphics.getFont();
        Font f = component.getFont();
        graphics.setFont( f );

        // There are separate metrics for the item font and the accelerator font; the second one
        // measures the accelerator string and places it vertically.
        FontMetrics fm = SwingUtilities2.getFontMetrics(component, graphics, f);
        FontMetrics fmAccel = SwingUtilities2.getFontMetrics(component, graphics, acceleratorFont);
        KeyStroke         accelerator = mi.getAccelerator();
        String            acceleratorText = "";

        // Builds text from the modifier names, the delimiter and the key name; a keystroke with no
        // modifiers gets only the key part.
        if (accelerator != null) {
            int             modifiers = accelerator.getModifiers();
            
            if (modifiers > 0) {
                acceleratorText = KeyEvent.getKeyModifiersText(modifiers);
                acceleratorText += acceleratorDelimiter;
            }
            
            int keyCode = accelerator.getKeyCode();
            
            // A key code of zero marks a keystroke defined by a typed character, so the character
            // itself is shown instead of a key name.
            if (keyCode != 0) {
                acceleratorText += KeyEvent.getKeyText(keyCode);
            }
            else {
                acceleratorText += accelerator.getKeyChar();
            }  // else
        }

        // Layout the text and icon
        String text = layoutMenuItem(fm, mi.getText(), fmAccel,
                                     acceleratorText, mi.getIcon(),
                                     checkIcon, arrowIcon, mi.getVerticalAlignment(),
                                     mi.getHorizontalAlignment(), mi.getVerticalTextPosition(),
                                     mi.getHorizontalTextPosition(), viewRect,
                                     iconRect, textRect, acceleratorRect,
                                     checkRect, arrowRect,
                                     (mi.getText() == null) ? 0 : aDefaultTextIconGap,
                                     aDefaultTextIconGap);
        // Paint the background
        paintBackground( graphics, mi, aBackground );

        // Save original graphics and color
        Color holdc = graphics.getColor();

        // Paint the Check
        if ( checkIcon != null )
        {
            if (model.isArmed() || (component instanceof JMenu && model.isSelected()))
            {
                graphics.setColor(aForeground);
            }
            else
            {
                graphics.setColor(holdc);
            }
            if (useCheckAndArrow()) {
                checkIcon.paintIcon(component, graphics,
                                    checkRect.x, checkRect.y);
            }
            graphics.setColor(holdc);
        }

        // Paint the Icon at a fixed left offset
        if (mi.getIcon() != null)
        {
            Icon icon;
            // The disabled state wins over pressed; a pressed and armed item falls back to its
            // normal icon when it has no pressed icon.
            if (!model.isEnabled()) {
                icon = mi.getDisabledIcon();
            } else if (model.isPressed() && model.isArmed()) {
                icon = mi.getPressedIcon();
                if (icon == null) {
                    // Use default icon
                    icon = mi.getIcon();
                }
            } else {
                icon = mi.getIcon();
            }
            
            if (icon != null) {
                // x is fixed at 2 instead of iconRect.x, so every item's icon sits in the same
                // column; only the vertical position comes from the layout.
                icon.paintIcon(component, graphics, 2, iconRect.y);
            }
        }

        // Draw the Text
        if (text != null)
        {
            // An item whose text is HTML carries a prepared View under BasicHTML.propertyKey,
            // which is painted into textRect; otherwise the base class paints plain text.
            View v = (View) component.getClientProperty(BasicHTML.propertyKey);
            if (v != null)
            {
                v.paint(graphics, textRect);
            }
            else
            {
                paintText(graphics, mi, textRect, text);
            }
        }

        // Draw the Accelerator Text
        if ((acceleratorText != null) && !acceleratorText.equals(""))
        {
            // Aligns left edges: acceleratorRect.x is the right edge minus this item's width, so
            // subtracting max - width puts every accelerator at the right edge minus max. For max
            // 60 and width 40, the text moves 20 pixels left.
            int adjustment = 0;
            Container root = menuItem.getParent();
            if (root != null && root instanceof JComponent){
                Integer maxAccWidth = (Integer)((JComponent)root).getClientProperty(MAX_ACC_WIDTH);
                // Without the property, max equals this item's width and the adjustment is zero.
                int max = (maxAccWidth != null)? maxAccWidth : acceleratorRect.width;
                adjustment = max - acceleratorRect.width;
            }

            graphics.setFont(acceleratorFont);

            if (!model.isEnabled())
            {
                if (disabledForeground != null)
                {
                    graphics.setColor(disabledForeground);
                    SwingUtilities2.drawString(mi, graphics,
                                              acceleratorText,
                                              acceleratorRect.x -adjustment,
                                              acceleratorRect.y + fmAccel.getAscent());
                }
                else
                {
                    // With no disabled color set, the text is drawn twice, first in a lighter
                    // shade of the background and then in a darker shade one pixel up and to the
                    // left, giving an etched look.
                    graphics.setColor(mi.getBackground().brighter());
                    SwingUtilities2.drawString(mi, graphics,
                                              acceleratorText,
                                              acceleratorRect.x - adjustment,
                                              acceleratorRect.y + fmAccel.getAscent());
                    graphics.setColor(mi.getBackground().darker());
                    SwingUtilities2.drawString(mi, graphics,
                                              acceleratorText,
                                              acceleratorRect.x - adjustment - 1,
                                              acceleratorRect.y + fmAccel.getAscent() - 1);
                }
            }
            else
            {
                // Armed items and selected JMenus use the selection accelerator color; all others
                // use the normal accelerator color.
                if (model.isArmed() || (component instanceof JMenu && model.isSelected()))
                {
                    graphics.setColor(acceleratorSelectionForeground);
                }
                else
                {
                    graphics.setColor(acceleratorForeground);
                }
                SwingUtilities2.drawString(mi, graphics,
                                          acceleratorText,
                                          acceleratorRect.x - adjustment,
                                          acceleratorRect.y + fmAccel.getAscent());
            }
        }

        // Paint the Arrow
        if (arrowIcon != null)
        {
            // The foreground color set here stays in effect until the color is restored at the end
            // of the method.
            if (model.isArmed()
                || (component instanceof JMenu
                    && model.isSelected()))
            {
                graphics.setColor(aForeground);
            }
            // Top-level menus get no arrow, because useCheckAndArrow is false for them.
            if (useCheckAndArrow()) {
                arrowIcon.paintIcon(component, graphics,
                                    arrowRect.x, arrowRect.y);
            }
        }

        // Restore original graphics and color
        graphics.setColor(holdc);

        // Restores the font saved before painting, so later drawing with the same Graphics uses
        // the caller's font.
        graphics.setFont(holdf);
    }


    /**
     * Fills the passed rectangles in place; the returned string is aText unchanged. When
     * useCheckAndArrow is false, the check and arrow rectangles keep the size they came in with,
     * and paintMenuItem passes fresh empty ones.
     */
    private String layoutMenuItem( FontMetrics aFM,
                                   String aText,
                                   FontMetrics aAccelFm,
                                   String aAccelText,
                                   Icon aIcon,
                                   Icon aCheckIcon,
                                   Icon aArrowIcon,
                                   int aVerticalAlignment,
                                   int aHorizontalAlignment,
                                   int aVerticalTextPosition,
                                   int aHorizontalTextPosition,
                                   Rectangle aViewRect,
                                   Rectangle aIconRect,
                                   Rectangle aTextRect,
                                   Rectangle aAcceleratorRect,
                                   Rectangle aCheckIconRect,
                                   Rectangle aArrowIconRect,
                                   int anIconTextGap,
                                   int aMenuItemGap )
    {
        // Lay out with a default icon so items without one stay aligned
        if (aIcon == null)
        {
            aIcon = DocumentIcon.NEW_PROJECT.getIcon();
        }
        // Places icon and text inside aViewRect according to the item's alignment and text
        // position, writing the results into aIconRect and aTextRect.
        SwingUtilities.layoutCompoundLabel( menuItem,
                                            aFM,
                                            aText,
                                            aIcon,
                                            aVerticalAlignment,
                                            aHorizontalAlignment,
                                            aVerticalTextPosition,
                                            aHorizontalTextPosition,
                                            aViewRect,
                                            aIconRect,
                                            aTextRect,
                                            anIconTextGap );
        String acceleratorText;

        // Initialize the accelerator text bounds rectangle. If a null
        // or blank String is passed in, set its height and width to 0.
        if( aAccelText == null || aAccelText.equals("") ) {
            aAcceleratorRect.width = aAcceleratorRect.height = 0;
            acceleratorText = "";
        } else {
            aAcceleratorRect.width = aAccelFm.stringWidth( aAccelText );
            aAcceleratorRect.height = aAccelFm.getHeight();
        }

        // Initialize the checkIcon bounds rectangle checkIconRect.
        if ( useCheckAndArrow() ) {
            if (aCheckIcon != null)
            {
                aCheckIconRect.width = aCheckIcon.getIconWidth();
                aCheckIconRect.height = aCheckIcon.getIconHeight();
            } else {
                aCheckIconRect.width = aCheckIconRect.height = 0;
            }

            // Initialize the arrowIcon bounds rectangle arrowIconRect
            if ( aArrowIcon != null )
            {
                aArrowIconRect.width = aArrowIcon.getIconWidth();
                aArrowIconRect.height = aArrowIcon.getIconHeight();
            } else {
                aArrowIconRect.width = aArrowIconRect.height = 0;
            }
        }

        // Union of icon and text; the accelerator, arrow and check are centered vertically on it
        // below.
        Rectangle labelRect = aIconRect.union(aTextRect);

        if( isLeftToRight(menuItem) )
        {
            final int textOffset = aAcceleratorRect.width;
            final int checkIconOffset = aCheckIconRect.width;
            final int arrowIconOffset = aArrowIconRect.width;

            // Right-aligns the accelerator before the arrow and one gap. For a view from x 4 with
            // width 190, a 10-wide arrow, gap 4 and 40-wide text: x = 4 + 190 - 10 - 4 - 40 = 140.
            aAcceleratorRect.x = aViewRect.x + aViewRect.width - arrowIconOffset - aMenuItemGap - textOffset;
            if ( useCheckAndArrow() ) {
                aCheckIconRect.x = aViewRect.x + aMenuItemGap;
                // Icon and text move right past the check column and one gap.
                aTextRect.x += aMenuItemGap + checkIconOffset;
                aIconRect.x += aMenuItemGap + checkIconOffset;
                aArrowIconRect.x = aViewRect.x + aViewRect.width - aMenuItemGap - arrowIconOffset;
            }
        }
        else
        {
            final int acceleratorOffset = aAcceleratorRect.width;
            final int checkIconOffset = aCheckIconRect.width;
            final int arrowIconOffset = aArrowIconRect.width;

            // Mirrors the left-to-right case: the accelerator goes at the left after the arrow,
            // and text and icon shift left.
            aTextRect.x -= aMenuItemGap;
            aIconRect.x -= aMenuItemGap;

            aAcceleratorRect.x = aViewRect.x + arrowIconOffset + aMenuItemGap;
            if ( useCheckAndArrow() ) {
                aCheckIconRect.x = aViewRect.x + aViewRect.width - aMenuItemGap - checkIconOffset;
                aTextRect.x -= (aMenuItemGap + checkIconOffset);
                aIconRect.x -= (aMenuItemGap + checkIconOffset);
                aArrowIconRect.x = aViewRect.x + aMenuItemGap;
            }
        }

        // Centers on the label. For labelRect y 2, label height 20 and accelerator height 14, y =
        // 2 + 10 - 7 = 5; integer division rounds odd halves down.
        aAcceleratorRect.y = labelRect.y + labelRect.height / 2 - aAcceleratorRect.height / 2;
        if ( useCheckAndArrow() ) {
            aArrowIconRect.y = labelRect.y + labelRect.height / 2 - aArrowIconRect.height / 2;
            aCheckIconRect.y = labelRect.y + labelRect.height / 2 - aCheckIconRect.height / 2;
        }

        return aText;
    }
    
    /**
     * False only for a JMenu whose parent is a menu bar; such items skip check and arrow layout
     * and arrow painting.
     */
    private boolean useCheckAndArrow() {
        boolean result = true;
        if(menuItem instanceof JMenu) {
            if(((JMenu)menuItem).isTopLevelMenu()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Package-visible helper that reads the component's orientation; layoutMenuItem uses it to
     * choose between left-to-right and mirrored placement.
     */
    static boolean isLeftToRight( Component aComp )
    {
        return aComp.getComponentOrientation().isLeftToRight();
    }

}

/*
 * A flat combo box look. The arrow button is replaced by an icon-only button with a custom UI that
 * just fills the combo background and centres the down-arrow icon. A light gray line border is
 * installed after the base defaults. The current value is painted through the list renderer, with
 * enabled or disabled colours applied to the rendered component.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.mwswing.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

import sun.swing.DefaultLookup;

/** Provides a flatter combo box, instead of the default Windows or Metal one.
  */
public class LightweightComboBoxUI extends BasicComboBoxUI
{
    /**
     * The arrow button has no border and is opaque, and ArrowButtonUI paints it, so only the icon
     * over the combo background shows.
     */
    protected JButton createArrowButton()
    {
        JButton arrowButton = new JButton();
        arrowButton.setName("ComboBox.arrowButton"); 
        arrowButton.setIcon(DocumentIcon.BLACK_DOWN_ARROW.getIcon());
        arrowButton.setBorder(null);
        arrowButton.setOpaque(true);
        arrowButton.setUI(new ArrowButtonUI());
        return arrowButton;
    }
    
    protected void installDefaults()
    {
        super.installDefaults();
        // Set after super.installDefaults so this border replaces whatever border the base
        // defaults installed.
        comboBox.setBorder(BorderFactory.createLineBorder(
            ColorUtils.convertToCurrentColorScheme(new Color(215, 215, 215), 
            UIManager.getColor("control"))));
    }

    /**
     * Asks the renderer for index -1, not selected and not focused, so hasFocus does not change
     * how the value looks. The background is first set to the UI default and then always
     * overwritten, with the combo's own colours when enabled or the disabled lookups otherwise.
     */
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus)
    {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c = renderer.getListCellRendererComponent(
            listBox, comboBox.getSelectedItem(), -1, false, false);

        c.setBackground(UIManager.getColor("ComboBox.background")); 
        c.setFont(comboBox.getFont());
        if (comboBox.isEnabled())
        {
            c.setForeground(comboBox.getForeground());
            c.setBackground(comboBox.getBackground());
        }
        else
        {
            c.setForeground(DefaultLookup.getColor(comboBox, this, 
                "ComboBox.disabledForeground", null)); 
            c.setBackground(DefaultLookup.getColor(comboBox, this, 
                "ComboBox.disabledBackground", null)); 
        }
        // Panels need to be validated before they are painted
        boolean shouldValidate = c instanceof JPanel;
        currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y,
            bounds.width, bounds.height, shouldValidate);
    }

    /**
     * Paints only a background and the icon; it draws no text, border or pressed look of its own.
     */
    private static class ArrowButtonUI extends BasicButtonUI 
    {
        public void paint(Graphics g, JComponent c) 
        {
            Graphics g2 = g.create();
            
            AbstractButton button = (AbstractButton) c;
            button.getModel();

            // Centres the icon in the button. For example, an 8 by 4 icon in a 20 by 20 button is
            // drawn at (6, 8). The button is assumed to have an icon set, as createArrowButton
            // does.
            Rectangle paintRect = new Rectangle(
                (c.getWidth() / 2) - (button.getIcon().getIconWidth() / 2),
                (c.getHeight() / 2) - (button.getIcon().getIconHeight() / 2),
                button.getIcon().getIconWidth(),
                button.getIcon().getIconHeight());
            
            // Paint background
            g2.setColor(UIManager.getColor("ComboBox.background"));
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());

            paintIcon(g2, c, paintRect);

            g2.dispose();
        }
        
        /**
         * Zero keeps the icon from shifting when the button is pressed.
         */
        protected int getTextShiftOffset() 
        {
            return 0;
        }
    }
}

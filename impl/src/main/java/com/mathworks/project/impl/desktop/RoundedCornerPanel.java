/*
 * Paints a panel background as a filled area with a grey one-pixel outline, and rounds the corners
 * only when IconPicker reports translucency support; otherwise it draws a plain rectangle in the
 * same colours.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.settingsui.IconPicker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class RoundedCornerPanel extends MJPanel {
    private Color fBackground;
    /**
     * Diameter of the corner arcs: 20 unless the int constructor sets another value.
     */
    private final int ARC;
    
    public RoundedCornerPanel() {
        // Delegates to the colour constructor, which gives a light grey fill and a 20-pixel arc.
        this(new Color(240, 240, 240));
    }
        
    /**
     * @param cornerDiameter 
     *            The diameter of the rounded corner
     */
    public RoundedCornerPanel(int cornerDiameter) {
        ARC = cornerDiameter;
        fBackground = new Color(240, 240, 240);
    }

    /**
     * @param color
     *            The background color of the panel.
     */
    public RoundedCornerPanel(Color color) {
        fBackground = color;
        ARC = 20;
    }


    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if(IconPicker.isTranslucencyCapable()) {
            int arc = ARC;
            g2d.setColor(fBackground);
            // Width and height are reduced by one so that the one-pixel outline on the right and
            // bottom edges stays inside the component's bounds.
            g2d.fillRoundRect(0, 0, getWidth()-1, getHeight()-1, arc, arc);
            g2d.setColor(new Color(120,120,120));
            g2d.setStroke(new BasicStroke(1f));
            g2d.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, arc, arc);
        } else {
            g2d.setColor(fBackground);
            g2d.fillRect(0, 0, getWidth()-1, getHeight()-1);
            g2d.setColor(new Color(120,120,120));
            g2d.setStroke(new BasicStroke(1f));
            g2d.drawRect(0, 0, getWidth()-1, getHeight()-1);
        }
    }
}

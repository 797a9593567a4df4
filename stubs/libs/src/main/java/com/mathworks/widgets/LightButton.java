/*
 * Stand-in for the maker's library: a flat button that paints only its icon and text (no border, no
 * background), for use on tips and banners.
 */
package com.mathworks.widgets;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

public class LightButton extends JButton {

    public LightButton(String text) {
        super(text);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}

/*
 * Stand-in for the maker's library: a button that, when pressed, has its PopupMenuCustomizer fill a new
 * popup menu and shows the menu below itself. A small arrow beside the icon marks it.
 */
package com.mathworks.widgets;

import com.mathworks.mwswing.PopupMenuCustomizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class DropdownButton extends JButton {

    private static final int ARROW_SPACE = 9;

    private PopupMenuCustomizer fCustomizer;

    public DropdownButton() {
        setHorizontalAlignment(SwingConstants.LEADING);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (fCustomizer != null) {
                    final JPopupMenu menu = new JPopupMenu();
                    fCustomizer.customize(menu);
                    if (menu.getComponentCount() > 0) {
                        menu.show(DropdownButton.this, 0, getHeight());
                    }
                }
            }
        });
    }

    public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
        fCustomizer = customizer;
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        size.width += ARROW_SPACE;
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final int x = getWidth() - getInsets().right - ARROW_SPACE + 2;
        final int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : Color.GRAY);
        g.fillPolygon(new int[] {x, x + 5, x + 2}, new int[] {y, y, y + 3}, 3);
    }
}

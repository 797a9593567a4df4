/*
 * Stand-in for the maker's library: a toolstrip button with a drop-down arrow. A press asks the
 * PopupListener for content and shows it in a popup below the button.
 */
package com.mathworks.toolstrip.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class TSDropDownButton extends TSButton {

    private static final int ARROW_SPACE = 12;

    private PopupListener fPopupListener;

    public TSDropDownButton(String text, Icon icon) {
        super(icon);
        setText(text);
        setHorizontalAlignment(SwingConstants.LEADING);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (fPopupListener != null) {
                    fPopupListener.onPopupEvent(TSDropDownButton.this, new PopupListener.PopupCallback() {
                        public void show(JComponent content) {
                            final JPopupMenu popup = new JPopupMenu();
                            popup.add(content);
                            popup.show(TSDropDownButton.this, 0, getHeight());
                            content.requestFocusInWindow();
                        }
                    });
                }
            }
        });
    }

    public void setPopupListener(PopupListener listener) {
        fPopupListener = listener;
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
        final int x = getWidth() - ARROW_SPACE;
        final int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : Color.GRAY);
        g.fillPolygon(new int[] {x, x + 7, x + 3}, new int[] {y, y, y + 4}, 3);
    }
}

/*
 * Stand-in for the maker's library: a toolstrip button (a JButton with an orientation).
 */
package com.mathworks.toolstrip.components;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class TSButton extends JButton {

    public TSButton(Action action) {
        super(action);
    }

    public TSButton(Icon icon) {
        super(icon);
    }

    public void setOrientation(ButtonOrientation orientation) {
        if (orientation == ButtonOrientation.VERTICAL) {
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
        } else {
            setVerticalTextPosition(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.TRAILING);
        }
    }
}

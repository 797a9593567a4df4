/*
 * Stand-in for the maker's library: a plain JLabel.
 */
package com.mathworks.mwswing;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MJLabel extends JLabel {

    public MJLabel() {
    }

    public MJLabel(String text) {
        super(text);
    }

    public MJLabel(Icon icon) {
        super(icon);
    }

    public MJLabel(Icon icon, int horizontalAlignment) {
        super(icon, horizontalAlignment);
    }
}

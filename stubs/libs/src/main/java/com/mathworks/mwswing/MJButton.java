/*
 * Stand-in for the maker's library: a plain JButton.
 */
package com.mathworks.mwswing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class MJButton extends JButton {

    public MJButton() {
    }

    public MJButton(String text) {
        super(text);
    }

    public MJButton(Icon icon) {
        super(icon);
    }

    public MJButton(Action action) {
        super(action);
    }

    public MJButton(String text, Icon icon) {
        super(text, icon);
    }
}

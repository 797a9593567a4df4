/*
 * Stand-in for the maker's library: a plain JRadioButton.
 */
package com.mathworks.mwswing;

import javax.swing.JRadioButton;

public class MJRadioButton extends JRadioButton {

    public MJRadioButton() {
    }

    public MJRadioButton(String text) {
        super(text);
    }
}

/*
 * Stand-in for the maker's library: a plain JCheckBox.
 */
package com.mathworks.mwswing;

import javax.swing.JCheckBox;

public class MJCheckBox extends JCheckBox {

    public MJCheckBox(String text) {
        super(text);
    }
}

/*
 * Stand-in for the maker's library: a toolstrip check box (a JCheckBox).
 */
package com.mathworks.toolstrip.components;

import javax.swing.JCheckBox;

public class TSCheckBox extends JCheckBox {

    public TSCheckBox(String text) {
        super(text);
    }
}

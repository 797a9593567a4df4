/*
 * Stand-in for the maker's library: a toolstrip text field (a JTextField).
 */
package com.mathworks.toolstrip.components;

import javax.swing.JTextField;

public class TSTextField extends JTextField {

    public TSTextField(int columns) {
        super(columns);
    }
}

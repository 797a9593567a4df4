/*
 * Stand-in for the maker's library: a plain JTextField.
 */
package com.mathworks.mwswing;

import javax.swing.JTextField;

public class MJTextField extends JTextField {

    public MJTextField() {
    }
}

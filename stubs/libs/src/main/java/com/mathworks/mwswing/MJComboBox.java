/*
 * Stand-in for the maker's library: a plain JComboBox (used raw by its callers).
 */
package com.mathworks.mwswing;

import javax.swing.JComboBox;

@SuppressWarnings("rawtypes")
public class MJComboBox extends JComboBox {

    public MJComboBox() {
    }
}

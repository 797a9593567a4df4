/*
 * Stand-in for the maker's library: a plain JTextArea.
 */
package com.mathworks.mwswing;

import javax.swing.JTextArea;

public class MJTextArea extends JTextArea {

    public MJTextArea(int rows, int columns) {
        super(rows, columns);
    }
}

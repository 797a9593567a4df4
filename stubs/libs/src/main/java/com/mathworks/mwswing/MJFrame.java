/*
 * Stand-in for the maker's library: a plain JFrame.
 */
package com.mathworks.mwswing;

import javax.swing.JFrame;

public class MJFrame extends JFrame {

    public MJFrame() {
    }

    public MJFrame(String title) {
        super(title);
    }
}

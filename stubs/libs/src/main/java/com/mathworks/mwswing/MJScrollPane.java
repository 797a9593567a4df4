/*
 * Stand-in for the maker's library: a plain JScrollPane.
 */
package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.JScrollPane;

public class MJScrollPane extends JScrollPane {

    public MJScrollPane() {
    }

    public MJScrollPane(Component view) {
        super(view);
    }

    public MJScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
    }
}

/*
 * Stand-in for the maker's library: a plain JTabbedPane.
 */
package com.mathworks.mwswing;

import javax.swing.JTabbedPane;

public class MJTabbedPane extends JTabbedPane {

    public MJTabbedPane() {
    }

    public MJTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }
}

/*
 * Stand-in for the maker's library: a plain JMenuItem.
 */
package com.mathworks.mwswing;

import javax.swing.JMenuItem;

public class MJMenuItem extends JMenuItem {

    public MJMenuItem(String text) {
        super(text);
    }
}

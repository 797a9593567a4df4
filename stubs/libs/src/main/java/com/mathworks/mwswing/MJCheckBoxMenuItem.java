/*
 * Stand-in for the maker's library: a plain JCheckBoxMenuItem.
 */
package com.mathworks.mwswing;

import javax.swing.JCheckBoxMenuItem;

public class MJCheckBoxMenuItem extends JCheckBoxMenuItem {

    public MJCheckBoxMenuItem(String text) {
        super(text);
    }
}

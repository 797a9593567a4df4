/*
 * Stand-in for the maker's library: a plain JMenu.
 */
package com.mathworks.mwswing;

import javax.swing.JMenu;

public class MJMenu extends JMenu {

    public MJMenu(String text) {
        super(text);
    }
}

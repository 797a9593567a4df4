/*
 * Stand-in for the maker's library: a plain JMenuBar.
 */
package com.mathworks.mwswing;

import javax.swing.JMenuBar;

public class MJMenuBar extends JMenuBar {
}

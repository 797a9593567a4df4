/*
 * Stand-in for the maker's library: a plain JSpinner.
 */
package com.mathworks.mwswing;

import javax.swing.JSpinner;

public class MJSpinner extends JSpinner {
}

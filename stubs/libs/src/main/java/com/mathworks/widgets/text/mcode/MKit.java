/*
 * Stand-in for the maker's library: the editor kit for code of the host language (plain text in this stand-in).
 */
package com.mathworks.widgets.text.mcode;

import com.mathworks.widgets.text.MWKit;

public class MKit extends MWKit {
}

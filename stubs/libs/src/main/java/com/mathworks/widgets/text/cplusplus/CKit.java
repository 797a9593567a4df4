/*
 * Stand-in for the maker's library: the editor kit for C code (plain text in this stand-in).
 */
package com.mathworks.widgets.text.cplusplus;

import com.mathworks.widgets.text.MWKit;

public class CKit extends MWKit {
}

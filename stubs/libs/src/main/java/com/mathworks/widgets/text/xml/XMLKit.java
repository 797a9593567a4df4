/*
 * Stand-in for the maker's library: the editor kit for XML code (plain text in this stand-in).
 */
package com.mathworks.widgets.text.xml;

import com.mathworks.widgets.text.MWKit;

public class XMLKit extends MWKit {
}

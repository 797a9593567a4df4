/*
 * Stand-in for the maker's library: the callback that fills a popup menu just before it is shown.
 */
package com.mathworks.mwswing;

import javax.swing.JPopupMenu;

public interface PopupMenuCustomizer {

    void customize(JPopupMenu menu);
}

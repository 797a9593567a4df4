/*
 * Stand-in for the maker's library: a JPopupMenu that can be disposed of: hidden and emptied, its listeners dropped.
 */
package com.mathworks.mwswing;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuListener;

public class MJPopupMenu extends JPopupMenu {

    public void dispose() {
        setVisible(false);
        removeAll();
        for (PopupMenuListener listener : getPopupMenuListeners()) {
            removePopupMenuListener(listener);
        }
    }
}

/*
 * Stand-in for the maker's library: called when an item of a PopupList is chosen.
 */
package com.mathworks.toolstrip.components.popups;

import java.util.EventListener;

public interface ListActionListener extends EventListener {

    void listItemSelected(ListActionEvent event);
}

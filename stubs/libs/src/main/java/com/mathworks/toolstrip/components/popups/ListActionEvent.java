/*
 * Stand-in for the maker's library: tells a ListActionListener which PopupList item was chosen.
 */
package com.mathworks.toolstrip.components.popups;

import java.util.EventObject;

public class ListActionEvent extends EventObject {

    private final ListItem fListItem;

    public ListActionEvent(Object source, ListItem listItem) {
        super(source);
        fListItem = listItem;
    }

    public ListItem getListItem() {
        return fListItem;
    }
}

/*
 * Stand-in for the maker's library: an entry of a PopupList. The name identifies it to listeners; the
 * text, optional description (shown as its tip) and optional icon are what the user sees.
 */
package com.mathworks.toolstrip.components.popups;

import javax.swing.Icon;

public final class ListItem {

    private final String fName;
    private final String fText;
    private final String fDescription;
    private final Icon fIcon;

    private ListItem(String name, String text, String description, Icon icon) {
        fName = name;
        fText = text;
        fDescription = description;
        fIcon = icon;
    }

    public static ListItem newItem(String name, String text) {
        return new ListItem(name, text, null, null);
    }

    public static ListItem newItem(String name, String text, Icon icon) {
        return new ListItem(name, text, null, icon);
    }

    public static ListItem newItem(String name, String text, String description, Icon icon) {
        return new ListItem(name, text, description, icon);
    }

    public String getName() {
        return fName;
    }

    String getText() {
        return fText;
    }

    String getDescription() {
        return fDescription;
    }

    Icon getIcon() {
        return fIcon;
    }
}

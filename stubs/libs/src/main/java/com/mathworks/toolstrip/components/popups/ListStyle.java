/*
 * Stand-in for the maker's library: how a PopupList shows its items.
 */
package com.mathworks.toolstrip.components.popups;

public enum ListStyle {
    /** The item's icon beside its text. */
    ICON_TEXT,
    /** The item's text alone. */
    TEXT_ONLY
}

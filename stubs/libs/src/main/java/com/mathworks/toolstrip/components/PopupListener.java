/*
 * Stand-in for the maker's library: asked by a TSDropDownButton to build its popup content each time
 * the button is pressed.
 */
package com.mathworks.toolstrip.components;

import javax.swing.JComponent;

public interface PopupListener {

    /** Builds the content for the button and hands it to the callback, which shows it. */
    void onPopupEvent(JComponent source, PopupCallback callback);

    interface PopupCallback {
        /** Shows the content in a popup below the button. */
        void show(JComponent content);
    }
}

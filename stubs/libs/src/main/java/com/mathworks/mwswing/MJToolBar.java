/*
 * Stand-in for the maker's library: a JToolBar, and the styling of a button for a tool bar (not
 * focusable, its border and background shown only while the mouse is over it or it is pressed).
 */
package com.mathworks.mwswing;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MJToolBar extends JToolBar {

    public static void configureButton(final AbstractButton button) {
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                final ButtonModel model = (ButtonModel) e.getSource();
                final boolean active = button.isEnabled() && (model.isRollover() || model.isPressed());
                button.setBorderPainted(active);
                button.setContentAreaFilled(active);
            }
        });
    }
}

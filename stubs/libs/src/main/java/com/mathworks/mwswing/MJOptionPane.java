/*
 * Stand-in for the maker's library: a plain JOptionPane; its static dialogs are JOptionPane's.
 */
package com.mathworks.mwswing;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class MJOptionPane extends JOptionPane {

    public MJOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue) {
        super(message, messageType, optionType, icon, options, initialValue);
    }
}

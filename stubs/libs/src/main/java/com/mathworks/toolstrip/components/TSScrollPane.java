/*
 * Stand-in for the maker's library: a toolstrip scroll pane (a JScrollPane).
 */
package com.mathworks.toolstrip.components;

import java.awt.Component;

import javax.swing.JScrollPane;

public class TSScrollPane extends JScrollPane {

    public TSScrollPane(Component view) {
        super(view);
    }
}

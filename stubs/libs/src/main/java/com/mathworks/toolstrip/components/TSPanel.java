/*
 * Stand-in for the maker's library: a toolstrip panel (a transparent JPanel).
 */
package com.mathworks.toolstrip.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class TSPanel extends JPanel {

    public TSPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}

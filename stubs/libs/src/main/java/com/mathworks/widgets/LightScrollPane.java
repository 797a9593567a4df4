/*
 * Stand-in for the maker's library: a scroll pane without a border that lets its parent's background
 * show through.
 */
package com.mathworks.widgets;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class LightScrollPane extends JScrollPane {

    public LightScrollPane(Component view) {
        super(view);
        setBorder(BorderFactory.createEmptyBorder());
        setViewportBorder(null);
        setOpaque(false);
        getViewport().setOpaque(false);
    }
}

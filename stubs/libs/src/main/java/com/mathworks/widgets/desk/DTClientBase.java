/*
 * Stand-in for the host program's desktop (com.mathworks.widgets.desk): the panel of a desktop client.
 * Its title is the client property DTClientProperty.TITLE; its menu bar goes on the frame the desktop
 * shows it in, where a menu tagged DTMenuMergeTag.HELP is the host's Help menu, labelled "Help".
 */
package com.mathworks.widgets.desk;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DTClientBase extends JPanel {
    private String fClientName;
    private String fShortTitle;
    private boolean fOnTopWhenUndocked;
    private JMenuBar fMenuBar;

    public DTClientBase() {
    }

    public void setClientName(String name) {
        fClientName = name;
    }

    String getClientName() {
        return fClientName;
    }

    public void setShortTitle(String title) {
        fShortTitle = title;
    }

    public void setTitle(String title) {
        putClientProperty(DTClientProperty.TITLE, title);
    }

    public void setOnTopWhenUndocked(boolean onTop) {
        fOnTopWhenUndocked = onTop;
    }

    boolean isOnTopWhenUndocked() {
        return fOnTopWhenUndocked;
    }

    protected void setMenuBar(JMenuBar menuBar) {
        fMenuBar = menuBar;
        for (int i = 0; menuBar != null && i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if (menu != null && menu.getClientProperty(DTMenuMergeTag.class) == DTMenuMergeTag.HELP) {
                menu.setText("Help");
            }
        }
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof JFrame) {
            ((JFrame) window).setJMenuBar(menuBar);
            window.validate();
        }
    }

    JMenuBar getMenuBar() {
        return fMenuBar;
    }

    /**
     * Whether the client lets the desktop close it.
     */
    public boolean canClose() {
        return true;
    }
}

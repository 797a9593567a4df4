/*
 * Stand-in for the maker's library: a JTextPane with a cut/copy/paste context menu that can be removed,
 * and a switch for line wrapping.
 */
package com.mathworks.mwswing;

import com.mathworks.services.binding.MatlabKeyBindings;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.DefaultEditorKit;

public class MJTextPane extends JTextPane {

    private boolean fWrapping = true;

    public MJTextPane() {
        final JPopupMenu menu = new JPopupMenu();
        menu.add(menuAction(new DefaultEditorKit.CutAction(), "menuitem.cut"));
        menu.add(menuAction(new DefaultEditorKit.CopyAction(), "menuitem.copy"));
        menu.add(menuAction(new DefaultEditorKit.PasteAction(), "menuitem.paste"));
        setComponentPopupMenu(menu);
    }

    private static Action menuAction(Action action, String key) {
        action.putValue(Action.NAME, MJUtilities.intlString(key));
        return action;
    }

    public void removeContextMenu() {
        setComponentPopupMenu(null);
    }

    public void setWrapping(boolean wrap) {
        fWrapping = wrap;
        revalidate();
    }

    /**
     * Without wrapping, the text keeps its width and the scroll pane scrolls sideways.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        if (fWrapping) {
            return super.getScrollableTracksViewportWidth();
        }
        final Component parent = getParent();
        return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
    }

    /**
     * The host stand-in's key binding manager holds no bindings, so there is nothing to register.
     */
    public void registerWithKeyBindingManager(MatlabKeyBindings manager, String context) {
    }
}

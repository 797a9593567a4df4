/*
 * Stand-in for the maker's library: the code editor pane, a JEditorPane in a fixed-width font. Each
 * language's editor kit is registered under its MIME type. This stand-in does not colour the syntax,
 * and shows neither line numbers nor a right margin; the context menu offers cut, copy, paste and select
 * all.
 */
package com.mathworks.widgets;

import com.mathworks.matlab.api.editor.EditorLanguage;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;

public class SyntaxTextPane extends JEditorPane {

    private final MouseAdapter fContextMenuListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            showContextMenu(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showContextMenu(e);
        }
    };
    private boolean fContextMenuEnabled;

    public SyntaxTextPane() {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        addMouseListener(fContextMenuListener);
    }

    public void registerEditorKit(String mimeType, EditorKit kit) {
        setEditorKitForContentType(mimeType, kit);
    }

    /** Syntax colouring is not drawn by this stand-in. */
    public void setSyntaxHighlightingEnabled(EditorLanguage language, boolean enabled) {
    }

    /** Line numbers are not drawn by this stand-in. */
    public void setShowLineNumbers(boolean show, boolean persist) {
    }

    public void setContextMenuEnabled(boolean enabled, boolean persist) {
        fContextMenuEnabled = enabled;
    }

    /** The right margin is not drawn by this stand-in. */
    public void setShowRightMargin(boolean show, boolean persist) {
    }

    /** Long lines scroll sideways rather than being cut at the viewport's edge. */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return getParent() instanceof JViewport && getParent().getWidth() > getUI().getPreferredSize(this).width;
    }

    public int getLineHeight() {
        return getFontMetrics(getFont()).getHeight();
    }

    public void cleanup() {
        removeMouseListener(fContextMenuListener);
    }

    private void showContextMenu(MouseEvent e) {
        if (fContextMenuEnabled && e.isPopupTrigger()) {
            requestFocusInWindow();
            final JPopupMenu menu = new JPopupMenu();
            addMenuItem(menu, "Cut", DefaultEditorKit.cutAction).setEnabled(isEditable());
            addMenuItem(menu, "Copy", DefaultEditorKit.copyAction);
            addMenuItem(menu, "Paste", DefaultEditorKit.pasteAction).setEnabled(isEditable());
            menu.addSeparator();
            addMenuItem(menu, "Select All", DefaultEditorKit.selectAllAction);
            menu.show(this, e.getX(), e.getY());
        }
    }

    private JMenuItem addMenuItem(JPopupMenu menu, String text, String actionName) {
        final JMenuItem item = menu.add(getActionMap().get(actionName));
        item.setText(text);
        return item;
    }
}

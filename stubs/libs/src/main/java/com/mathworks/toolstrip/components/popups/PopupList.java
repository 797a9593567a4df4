/*
 * Stand-in for the maker's library: the vertical list of items shown by a toolstrip drop-down. The item
 * under the pointer is highlighted; a click or Enter chooses it, closes the enclosing popup and tells
 * the listeners.
 */
package com.mathworks.toolstrip.components.popups;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class PopupList extends JList<ListItem> {

    private final List<ListActionListener> fListeners = new CopyOnWriteArrayList<ListActionListener>();
    private ListStyle fStyle = ListStyle.ICON_TEXT;

    public PopupList(ListItem[] items) {
        super(items);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ToolTipManager.sharedInstance().registerComponent(this);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                final ListItem item = (ListItem) value;
                super.getListCellRendererComponent(list, item.getText(), index, isSelected, cellHasFocus);
                setIcon(fStyle == ListStyle.ICON_TEXT ? item.getIcon() : null);
                setToolTipText(item.getDescription());
                return this;
            }
        });
        final MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                final int index = locationToIndex(e.getPoint());
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                    setSelectedIndex(index);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                final int index = locationToIndex(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && index >= 0
                        && getCellBounds(index, index).contains(e.getPoint())) {
                    choose(index);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "chooseItem");
        getActionMap().put("chooseItem", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (getSelectedIndex() >= 0) {
                    choose(getSelectedIndex());
                }
            }
        });
    }

    public void addListActionListener(ListActionListener listener) {
        fListeners.add(listener);
    }

    public void setListStyle(ListStyle style) {
        fStyle = style;
        repaint();
    }

    private void choose(int index) {
        final ListItem item = getModel().getElementAt(index);
        final JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, this);
        if (popup != null) {
            popup.setVisible(false);
        }
        final ListActionEvent event = new ListActionEvent(this, item);
        for (ListActionListener listener : fListeners) {
            listener.listItemSelected(event);
        }
    }
}

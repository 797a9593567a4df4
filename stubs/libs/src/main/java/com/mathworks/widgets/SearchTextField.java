/*
 * Stand-in for the maker's library: a search box. Its component is a text field that shows a grey prompt
 * while empty and unfocused and has a clear button at its end. Listeners hear every edit, Enter, and
 * clearing (the button or Escape).
 */
package com.mathworks.widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchTextField {

    public interface Listener {
        void searchTextChanged(String text);

        void search(String text);

        void searchCleared();
    }

    private final List<Listener> fListeners = new CopyOnWriteArrayList<Listener>();
    private final JTextField fField;
    private final JButton fClearButton;
    private String fPromptText;

    public SearchTextField(String initialText) {
        fField = new JTextField(initialText, 20) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (fPromptText != null && getText().length() == 0 && !hasFocus()) {
                    final Insets insets = getInsets();
                    g.setColor(Color.GRAY);
                    g.setFont(getFont().deriveFont(java.awt.Font.ITALIC));
                    g.drawString(fPromptText, insets.left, insets.top + g.getFontMetrics().getAscent());
                }
            }

            /** The clear button sits in the space the right padding keeps free. */
            @Override
            public void doLayout() {
                final Insets insets = getInsets();
                fClearButton.setBounds(getWidth() - insets.right, insets.top, fClearButton.getPreferredSize().width,
                                       getHeight() - insets.top - insets.bottom);
            }
        };
        fClearButton = new JButton("\u00D7");
        fClearButton.setName("search.clear");
        fClearButton.setBorderPainted(false);
        fClearButton.setContentAreaFilled(false);
        fClearButton.setFocusable(false);
        fClearButton.setMargin(new Insets(0, 2, 0, 2));
        fClearButton.setCursor(Cursor.getDefaultCursor());
        fClearButton.setToolTipText("Clear");
        fClearButton.setVisible(initialText.length() > 0);
        fClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        fField.setLayout(null);
        fField.add(fClearButton);
        fField.setBorder(BorderFactory.createCompoundBorder(fField.getBorder(),
                BorderFactory.createEmptyBorder(0, 0, 0, fClearButton.getPreferredSize().width)));
        fField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        fField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Listener listener : fListeners) {
                    listener.search(fField.getText());
                }
            }
        });
        fField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSearch");
        fField.getActionMap().put("clearSearch", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        fField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                fField.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                fField.repaint();
            }
        });
    }

    public JComponent getComponent() {
        return fField;
    }

    public void setPromptText(String prompt) {
        fPromptText = prompt;
        fField.repaint();
    }

    public void addSearchTextFieldListener(Listener listener) {
        fListeners.add(listener);
    }

    public void removeSearchTextFieldListener(Listener listener) {
        fListeners.remove(listener);
    }

    private void changed() {
        fClearButton.setVisible(fField.getText().length() > 0);
        for (Listener listener : fListeners) {
            listener.searchTextChanged(fField.getText());
        }
    }

    private void clear() {
        if (fField.getText().length() > 0) {
            fField.setText("");
            for (Listener listener : fListeners) {
                listener.searchCleared();
            }
        }
    }
}

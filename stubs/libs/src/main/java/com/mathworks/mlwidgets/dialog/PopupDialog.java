/*
 * Stand-in for the host program's desktop widgets (com.mathworks.mlwidgets.dialog): an undecorated
 * window of titled sections, shown at a place relative to a component. It hides when it loses the
 * focus or on Escape.
 */
package com.mathworks.mlwidgets.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PopupDialog {
    private final List<JComponent> fSections = new ArrayList<JComponent>();
    private JDialog fDialog;

    public void addSection(String title, JComponent content) {
        JPanel section = new JPanel(new BorderLayout(0, 4));
        section.setOpaque(false);
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        section.add(label, BorderLayout.NORTH);
        section.add(content, BorderLayout.CENTER);
        fSections.add(section);
    }

    /**
     * Shows the window with its top left corner at (x, y) of the component.
     */
    public void show(Component parent, int x, int y) {
        fDialog = new JDialog(SwingUtilities.getWindowAncestor(parent));
        fDialog.setUndecorated(true);
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("controlShadow")),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        for (JComponent section : fSections) {
            if (content.getComponentCount() > 0) {
                content.add(Box.createVerticalStrut(8));
            }
            content.add(section);
        }
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hide");
        content.getActionMap().put("hide", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                hide();
            }
        });
        fDialog.setContentPane(content);
        fDialog.pack();
        Point location = new Point(x, y);
        SwingUtilities.convertPointToScreen(location, parent);
        fDialog.setLocation(location);
        fDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                hide();
            }
        });
        fDialog.setVisible(true);
    }

    public void hide() {
        if (fDialog != null) {
            fDialog.dispose();
        }
    }
}

/*
 * Stand-in for the host program's help services (com.mathworks.mlservices). The stand-in host has no
 * help browser: a help request shows a small window naming the topic asked for.
 */
package com.mathworks.mlservices;

import com.mathworks.jmi.Matlab;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class MLHelpServices {
    private MLHelpServices() {
    }

    public static void cshDisplayTopic(Component parent, String mapPath, String topicId) {
        showTopic(parent, "Help", "<html>Help topic <b>" + topicId + "</b><br>of " + mapPath + "</html>");
    }

    /**
     * The folder of the host's documentation: "help" in the host root.
     */
    public static String getDocRoot() {
        return new File(Matlab.matlabRoot(), "help").getPath();
    }

    /**
     * A small window with the text and a Close button, in front of the parent's window.
     */
    static void showTopic(final Component parent, final String title, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JDialog dialog = new JDialog(parent != null ? SwingUtilities.getWindowAncestor(parent) : null, title);
                JPanel content = new JPanel(new BorderLayout(0, 8));
                content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
                content.add(new JLabel(text), BorderLayout.CENTER);
                JButton close = new JButton("Close");
                close.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                });
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                buttons.add(close);
                content.add(buttons, BorderLayout.SOUTH);
                dialog.setContentPane(content);
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
                dialog.setVisible(true);
            }
        });
    }
}

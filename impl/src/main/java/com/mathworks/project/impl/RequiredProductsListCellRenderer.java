/*
 * Draws each list entry as a bordered horizontal row: an icon label with the value's text, a
 * 10-pixel gap, a delete button and a 30-pixel trailing gap. A new panel is built on every call,
 * and the selection and focus arguments are not read, so selected rows look like the others.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class RequiredProductsListCellRenderer extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
        MJPanel panel = new MJPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setOpaque(true);
        panel.setBackground(ResourceUtils.APP_INNER_BACKGROUND);

        MJLabel icon = new MJLabel();
        icon.setIcon(ResourceUtils.MEMBRANE_16);
        // Calls value.toString(), so a null list element throws NullPointerException.
        icon.setText(value.toString());
        panel.add(icon);

        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        
        // JList only paints the returned component as a stamp, so this button is drawn but does
        // not receive clicks itself.
        panel.add(new MJButton(ResourceUtils.DELETE_SERVER_CONFIG) {
            // Makes the look-and-feel supply the UI registered under this key instead of the
            // standard button UI.
            public String getUIClassID() { return "Project.FormatButtonUI";}
        });
        panel.add(Box.createRigidArea(new Dimension(30, 0)));
        panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
     
        return panel;
    }
}

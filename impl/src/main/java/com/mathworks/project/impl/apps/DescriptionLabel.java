package com.mathworks.project.impl.apps;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Label with white system UI font text on a blue background.
 */
public final class DescriptionLabel {
    private final MJLabel fLabel;

    public DescriptionLabel(final String iText) {
        fLabel = new MJLabel(iText) {
            // Width 0 lets layouts shrink the label freely while it keeps its natural height.
            public Dimension getMinimumSize() {
                // Prevent this from overriding the minimum size of anything
                return new Dimension(0, (int)super.getMinimumSize().getHeight());
            }

            public void setForeground(final Color fg) {
                // Always keep the text white, whatever colour is requested
                super.setForeground(Color.WHITE);
            }

            public void setFont(Font iFont) {
                // Always keep the system UI font, whatever font is requested
                super.setFont(FontUtils.getSystemUIFont());
            }
        };

        // Set explicitly even though the override substitutes the system UI font for any argument.
        fLabel.setFont(FontUtils.getSystemUIFont());
        fLabel.setOpaque(true);
        fLabel.setBackground(new Color(93, 134, 178));
        fLabel.setForeground(Color.WHITE);
        // Adds 5 pixels of left padding inside the label's existing border.
        fLabel.setBorder(
            BorderFactory.createCompoundBorder(
                fLabel.getBorder(),
                BorderFactory.createEmptyBorder(0, 5, 0, 0)));
    }

    public JComponent getComponent() {
        return fLabel;
    }
}

/*
 * Builds a description label that can shrink to zero width and whose font and foreground are
 * fixed. The overridden setters ignore their argument, so both the calls in the constructor and
 * any later outside calls always apply the system UI font and the description color.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;

public final class DescriptionLabel {
    private final MJLabel fLabel;

    public DescriptionLabel(String description) {
        fLabel = new MJLabel(description) {

            // Prevents horizontal scrolling in scroll pane
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, (int) super.getMinimumSize().getHeight());
            }
            // Protects the foreground color from outside tampering
            @Override
            public void setForeground(final Color ignored) {
                super.setForeground(FileSetEditor.DESCRIPTION_FOREGROUND);
            }

            // Always use the system UI font
            @Override
            public void setFont(final Font ignored) {
                super.setFont(FontUtils.getSystemUIFont());
            }
        };

        fLabel.setFont(FontUtils.getSystemUIFont());
        // The background is not pinned and can still be changed by callers.
        fLabel.setBackground(FileSetEditor.BACKGROUND);
        fLabel.setForeground(FileSetEditor.DESCRIPTION_FOREGROUND);
    }

    public JComponent getComponent() {
        return fLabel;
    }
}

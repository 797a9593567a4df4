package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Label with text on a fixed background color and white foreground.
 * Used by panels to take up a row of vertical space, while clearly
 * describing a section of the panel.
 */
public final class DescriptionLabel
{
    private final MJLabel fLabel;

    /**
     * Creates a new label with given text, and default background and
     * foreground color (white)
     *
     * @param text for label
     */
    public DescriptionLabel(String text)
    {
        fLabel = new MJLabel(text)
        {
            // Force this label to take on full width of parent panel
            @Override
            public Dimension getMinimumSize()
            {
                // A zero minimum width lets the layout stretch or shrink the label to the parent's
                // width; the height keeps the text's minimum.
                return new Dimension(0, (int) super.getMinimumSize().getHeight());
            }

            // Keep the foreground white whatever color is requested.
            @Override
            public void setForeground(final Color fg)
            {
                super.setForeground(Color.WHITE);
            }

            // Keep the system UI font whatever font is requested.
            @Override
            public void setFont(final Font f)
            {
                super.setFont(FontUtils.getSystemUIFont());
            }
        };

        // These calls go through the overrides, so the arguments only restate the values those
        // overrides enforce.
        fLabel.setFont(FontUtils.getSystemUIFont());
        fLabel.setOpaque(true);
        fLabel.setBackground(new Color(93, 134, 178));
        fLabel.setForeground(Color.WHITE);
        
        // The existing border stays outermost and the padding is added inside it.
        fLabel.setBorder(BorderFactory.createCompoundBorder(
            fLabel.getBorder(),
            BorderFactory.createEmptyBorder(0, 5, 0, 0) // 5 px padding on left
        ));
    }

    /**
     * Returns the component used to display text.
     */
    public JComponent getComponent()
    {
        return fLabel;
    }
}

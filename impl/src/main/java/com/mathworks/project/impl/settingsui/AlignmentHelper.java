package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

/**
 * Holds one value component and asks for at least the given width, so the value cells of a
 * compact group all want the same width however wide each component is on its own.
 */
final class AlignmentHelper extends MJPanel {

    private final int fMaxPreferredWidth;

    AlignmentHelper(final int maxPreferredWidth, final Component component) {
        super(new BorderLayout());
        setOpaque(false);
        fMaxPreferredWidth = maxPreferredWidth;
        add(component, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        return new Dimension(Math.max(fMaxPreferredWidth, size.width), size.height);
    }
}

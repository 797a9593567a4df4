package com.mathworks.project.impl.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

/**
 * WrappingFlowLayout - a variant of FlowLayout which allows variable height
 * due to variable width.
 *
 * Whether a component fits in the current row is tested including the
 * horizontal gap, and the preferred and minimum heights account for every
 * wrapped row.
 */
public class WrappingFlowLayout extends FlowLayout {
    private final int fInitialWidth;

    public WrappingFlowLayout(int width) {
        super(LEADING);
        fInitialWidth = width;
    }

    @Override
    public Dimension preferredLayoutSize(Container t) {
        return layoutSize(t, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container t) {
        Dimension dim = layoutSize(t, false);
        dim.width -= getHgap() + 1;
        return dim;
    }

    private Dimension layoutSize(Container t, boolean preferred) {
        Dimension dim;
        // Holds the AWT tree lock so the children and their sizes stay fixed during the
        // computation.
        synchronized (t.getTreeLock()) {
            int targetWidth = t.getSize().width; 
            targetWidth -= getHgap();

            if (t.getSize().width == 0) {
                // Account for component's (0,0,0,0) bound
                targetWidth = fInitialWidth - getHgap();
            }

            dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            for (int i = 0; i < t.getComponentCount(); i++) {
                Component m = t.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                    // A component fits if the row plus its width and one gap stay within the
                    // target. For example, with target 100, gap 5 and row 60, a 30-wide component
                    // fits (95) but a 40-wide one wraps (105).
                    if (rowWidth + d.width + getHgap() <= targetWidth) {
                        rowWidth += d.width + getHgap();
                    } else {
                         // row full, wrap to next row
                        dim.height += getVgap() + rowHeight;
                        rowWidth = d.width + getHgap();
                        rowHeight = 0;
                    }
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }

            // Final sums of distances from top to bottom
            dim.height += getVgap() * 3 + rowHeight;
            // Row widths are never added, so the reported width is only the gap and the parent
            // sets the width.
            dim.width += getHgap();
        }
        return dim;
    }
}

/*
 * Lays out hyperlink labels in a panel without a layout manager. The labels are aligned to the
 * right edge of the parent and fill rows from the bottom right toward the left, wrapping upward
 * when a row runs out of width. Positions are computed in updateLayout whenever the parent's width
 * differs from the last width used. A resize listener attached to the parent in addNotify triggers
 * this, and adding or clearing links resets the stored width to force it. doLayout then applies
 * the stored positions at each link's preferred size.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.MJPanel;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class LinkBar {
    private final MJPanel fComponent;
    private final List<HyperlinkTextLabel> fLinks;
    /**
     * Maps each link to the top-left point computed for it; the map is cleared and refilled on
     * every recompute.
     */
    private final Map<HyperlinkTextLabel,Point> fDesiredLocations;

    private Component fParent;
    private ComponentListener fListener;
    /**
     * The parent width of the last layout, also used as the preferred width; setting it to 0
     * forces the next updateLayout to recompute.
     */
    private int fLastWidth;
    private int fPreferredHeight;

    private static final int HORIZONTAL_SPACE = 5;
    private static final int VERTICAL_SPACE = 3;

    public LinkBar() {
        fDesiredLocations = new HashMap<HyperlinkTextLabel, Point>();
        fListener = new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                updateLayout();
            }
        };

        fComponent = new MJPanel(null) {
            public void doLayout() {
                super.doLayout();
                // A link without a computed location, such as one just added, forces a full
                // recompute instead. Its revalidate is lost inside this layout pass, so it is
                // repeated after the pass.
                for (Iterator<HyperlinkTextLabel> iterator = fLinks.iterator(); iterator.hasNext();) {
                    final HyperlinkTextLabel link = iterator.next();
                    final Point location = fDesiredLocations.get(link);
                    if (location == null) {
                        updateLayout();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                revalidate();
                            }
                        });
                        return;
                    }
                    final Dimension size = link.getComponent().getPreferredSize();
                    link.getComponent().setBounds(location.x, location.y, size.width, size.height);
                }
            }

            // Reports the computed layout's size rather than asking children, because the panel
            // has no layout manager.
            public Dimension getPreferredSize() {
                return new Dimension(fLastWidth, fPreferredHeight);
            }

            public void addNotify() {
                super.addNotify();
                // Kept so removeNotify can detach the listener from the same parent.
                fParent = getParent();
                fParent.addComponentListener(fListener);
                updateLayout();
            }

            public void removeNotify() {
                super.removeNotify();
                fParent.removeComponentListener(fListener);
            }
        };
        fComponent.setOpaque(false);

        fLinks = new ArrayList<HyperlinkTextLabel>();
    }

    public void removeAll() {
        fLastWidth = 0;
        fLinks.clear();
        fComponent.removeAll();
        updateLayout();
    }

    public void addLink(HyperlinkTextLabel link) {
        fLinks.add(link);
        fComponent.add(link.getComponent());
        fLastWidth = 0;
        updateLayout();
    }

    private void updateLayout() {
        // Nothing is computed before addNotify has set the parent, or while the parent's width is
        // unchanged.
        if (fParent != null && fLastWidth != fParent.getWidth()) {
            fDesiredLocations.clear();
            fLastWidth = fParent.getWidth();
            int curX = -1;
            int curY = -1;
            // Links are placed starting from the last one, so it lands at the right end of the
            // bottom row, and y starts negative and grows upward. For example, with width 100,
            // three links 40 wide and 10 high, and spacing of 5 and 3, the links land at x 60 and
            // 15 on the bottom row, and the first link wraps to x 60 on the row above.
            for (int i = fLinks.size() - 1; i >= 0; --i) {
                final HyperlinkTextLabel link = fLinks.get(i);
                final Component component = link.getComponent();
                if (curY == -1) {
                    curY = (int) -component.getPreferredSize().getHeight();
                }
                if (curX == -1) {
                    // The first link of a row is flush right, clamped at 0 when it is wider than
                    // the parent, so a row always takes at least one link.
                    curX = Math.max(0, (int) (fLastWidth - component.getPreferredSize().getWidth()));
                } else {
                    curX -= HORIZONTAL_SPACE;
                    curX -= component.getPreferredSize().getWidth();
                    if (curX < 0) {
                        curX = -1;
                        curY -= VERTICAL_SPACE;
                        curY -= component.getPreferredSize().getHeight();
                        // When a link doesn't fit, the row is closed, y moves up by the spacing
                        // plus its height, and the same link is retried as the first of the new
                        // row.
                        i++;
                        continue;
                    }
                }

                fDesiredLocations.put(link, new Point(curX, curY));
            }

            // Shifts all points down by the total height so the top row sits at y 0. In the
            // example above, the height is 23, giving y 0 for the top row and 13 for the bottom
            // row. With no links, curY stays -1 and the height is 1.
            fPreferredHeight = -curY;
            for (Point point : fDesiredLocations.values()) {
                point.y += fPreferredHeight;
            }

            fComponent.revalidate();
            fComponent.repaint();
        }
    }

    public JComponent getComponent() {
        return fComponent;
    }
}

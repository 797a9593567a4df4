/*
 * The strip keeps no layout of its own beyond two lists of titles and panes, and works out every
 * step's shape again at each paint from the pane's current bounds. addPane puts one shared
 * listener on each pane; a pane's move or resize then only triggers a repaint. remove takes that
 * listener off every pane before clearing both lists. The preferred size adds up a width per
 * label, while the width each step is painted with comes from getExtent.
 */
package com.mathworks.project.impl.workflowui;

import com.mathworks.mwswing.MJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Numbered step strip ("1 Pick main file", "2 Describe", "3 Package") above the panes of a
 * workflow. The caller lays out the panes; the strip draws each step as an arrow over its pane's
 * width, following the panes as they move or resize. Panes not laid out in the strip's window
 * share the strip's width equally.
 */
public final class WorkflowHeader {

    private static final Color STEP_COLOR = new Color(30, 82, 140);
    /**
     * Pixels left empty at the right end of each step, so neighbouring arrows do not touch; the
     * preferred width also counts it once per step.
     */
    private static final int GAP = 2;
    /**
     * Space above and below the label, and between a step's left edge (or its notch, after the
     * first step) and the label text.
     */
    private static final int PADDING = 6;

    /**
     * The two lists run in parallel: index i of the titles belongs to index i of the panes, and
     * that step is drawn with the number i + 1.
     */
    private final List<String> fTitles = new ArrayList<String>();
    private final List<Component> fPanes = new ArrayList<Component>();
    private final ComponentListener fPaneListener;
    private final MJPanel fComponent;

    public WorkflowHeader() {
        fComponent = new MJPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Paints on a copy of the graphics, so the hints and font set in paintSteps do not
                // carry over into later painting; paintSteps disposes of the copy.
                paintSteps((Graphics2D) g.create());
            }

            @Override
            public Dimension getPreferredSize() {
                final FontMetrics metrics = getFontMetrics(getStepFont());
                // With a font height of 16 the strip is 16 + 12 = 28 high, and a 60-pixel label
                // asks for 60 + 12 + 14 + 2 = 88 pixels of width.
                final int height = metrics.getHeight() + 2 * PADDING;
                int width = 0;
                for (int i = 0; i < fTitles.size(); i++) {
                    width += metrics.stringWidth(getLabel(i)) + 2 * PADDING + height / 2 + GAP;
                }
                return new Dimension(width, height);
            }
        };
        fComponent.setName("WorkflowHeader");
        // Not opaque, so the parent's background shows around the points and in the gaps between
        // arrows.
        fComponent.setOpaque(false);

        fPaneListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                fComponent.repaint();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                fComponent.repaint();
            }
        };
    }

    /**
     * Adds the next step, drawn over the given pane.
     */
    public void addPane(final String title, final Component pane) {
        fTitles.add(title);
        fPanes.add(pane);
        pane.addComponentListener(fPaneListener);
        fComponent.revalidate();
        fComponent.repaint();
    }

    public JComponent getComponent() {
        return fComponent;
    }

    /**
     * Drops all steps; panes are added again for the next project.
     */
    public void remove() {
        for (Component pane : fPanes) {
            pane.removeComponentListener(fPaneListener);
        }
        fPanes.clear();
        fTitles.clear();
        fComponent.revalidate();
        fComponent.repaint();
    }

    private String getLabel(final int index) {
        // Steps are numbered from one: index 0 is drawn as "1", two spaces, then the title.
        return (index + 1) + "  " + fTitles.get(index);
    }

    private Font getStepFont() {
        return fComponent.getFont().deriveFont(Font.BOLD);
    }

    private void paintSteps(final Graphics2D g) {
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(getStepFont());
            final FontMetrics metrics = g.getFontMetrics();
            final int height = fComponent.getHeight();
            // The point's depth is half the height, so its tip forms a right angle; with a height
            // of 28 the depth is 14.
            final int arrow = height / 2;
            final int count = fPanes.size();

            for (int i = 0; i < count; i++) {
                final Rectangle extent = getExtent(i);
                final int left = extent.x;
                // Only GAP is taken off the right end, so the next step's extent, which starts at
                // its own pane, shows a thin gap before it.
                final int right = extent.x + extent.width - GAP;
                // Each step but the last points into the next, and each but the first takes the
                // point of the one before.
                final Polygon shape = new Polygon();
                // For a middle step with left 0, right 100 and height 28 the points are (0,0),
                // (86,0), (100,14), (86,28), (0,28), (14,14).
                shape.addPoint(left, 0);
                shape.addPoint(i == count - 1 ? right : right - arrow, 0);
                if (i != count - 1) {
                    shape.addPoint(right, height / 2);
                }
                shape.addPoint(i == count - 1 ? right : right - arrow, height);
                shape.addPoint(left, height);
                if (i != 0) {
                    shape.addPoint(left + arrow, height / 2);
                }
                g.setColor(STEP_COLOR);
                g.fillPolygon(shape);

                g.setColor(Color.WHITE);
                // Steps after the first start their text past the notch that the previous point
                // cuts into them.
                final int textX = left + PADDING + (i == 0 ? 0 : arrow);
                // Centres the font's line height in the strip, then moves down by the ascent,
                // because drawString takes the baseline.
                final int textY = (height - metrics.getHeight()) / 2 + metrics.getAscent();
                g.drawString(getLabel(i), textX, textY);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * The horizontal extent of step i in the strip's coordinates.
     */
    private Rectangle getExtent(final int index) {
        final Component pane = fPanes.get(index);
        // A pane's own bounds are used only when it has a parent and a positive width and is in
        // the same window as the strip. convertRectangle maps them from the parent's coordinates
        // into the strip's, and paintSteps uses only x and width.
        if (pane.getParent() != null && pane.getWidth() > 0
                && SwingUtilities.getWindowAncestor(pane) != null
                && SwingUtilities.getWindowAncestor(pane) == SwingUtilities.getWindowAncestor(fComponent)) {
            return SwingUtilities.convertRectangle(pane.getParent(), pane.getBounds(), fComponent);
        }
        // Otherwise each step gets an equal slice: a 300-pixel strip with 4 panes gives 75 each,
        // with step index 2 starting at 150. Integer division leaves any remainder unused at the
        // right.
        final int width = fComponent.getWidth() / fPanes.size();
        return new Rectangle(index * width, 0, width, fComponent.getHeight());
    }
}

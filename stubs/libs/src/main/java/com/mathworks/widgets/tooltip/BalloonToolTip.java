/*
 * Stand-in for the maker's library: a speech balloon. An undecorated dialog shows the content in a
 * rounded box whose arrow points at a target rectangle on the screen (at the pointer, when given). The
 * arrow directions are tried in order and the first whose balloon fits on the screen is used. The
 * window is cut to the balloon's shape where the system allows; with translucency its background is
 * transparent as well.
 */
package com.mathworks.widgets.tooltip;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class BalloonToolTip {

    /** The way the arrow points: SOUTH points down at a target below the balloon, and so on. */
    public enum ArrowDirection {
        NORTH, SOUTH, EAST, WEST
    }

    /** Arrow pointing west (balloon right of the target), else east (balloon left of it). */
    public static final List<ArrowDirection> WEST_EAST =
            Collections.unmodifiableList(Arrays.asList(ArrowDirection.WEST, ArrowDirection.EAST));

    private static final int ARROW = 10;
    private static final int PAD = 6;
    private static final int ARC = 10;
    private static final Color OUTLINE = new Color(118, 118, 118);

    private final JDialog fDialog;
    private final BalloonPanel fPanel;
    private final List<ArrowDirection> fDirections;
    private final Rectangle fTarget;
    private final Point fPointer;
    private final boolean fTranslucent;
    private JComponent fContent;

    public BalloonToolTip(Window owner, JComponent content, List<ArrowDirection> directions, Dimension size,
                          Rectangle target) {
        this(owner, content, directions, size, target, null);
    }

    public BalloonToolTip(Window owner, JComponent content, List<ArrowDirection> directions, Dimension size,
                          Rectangle target, Point pointer) {
        this(owner, content, directions, size, target, pointer, false);
    }

    public BalloonToolTip(Window owner, JComponent content, List<ArrowDirection> directions, Dimension size,
                          Rectangle target, Point pointer, boolean translucent) {
        fDirections = directions.isEmpty() ? Collections.singletonList(ArrowDirection.SOUTH) : directions;
        fTarget = new Rectangle(target);
        fPointer = pointer;
        // Without an owner the active window owns the balloon, so that a modal dialog does not cover it.
        fDialog = new JDialog(owner != null ? owner : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
        fDialog.setUndecorated(true);
        fDialog.setAutoRequestFocus(false);
        final GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        fTranslucent = translucent
                && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        fPanel = new BalloonPanel();
        fDialog.setContentPane(fPanel);
        if (fTranslucent) {
            fDialog.setBackground(new Color(0, 0, 0, 0));
        }
        setContent(content, size);
    }

    public JDialog getDialog() {
        return fDialog;
    }

    public void show() {
        fDialog.setVisible(true);
    }

    public void hide() {
        fDialog.setVisible(false);
    }

    public void cleanup() {
        fDialog.dispose();
    }

    public boolean isShowing() {
        return fDialog.isShowing();
    }

    /** The balloon's bounds on the screen. */
    public Rectangle getBounds() {
        return fDialog.getBounds();
    }

    /** Swaps the content; with relayout the balloon is sized and placed again for the new content. */
    public void setNewContent(JComponent content, boolean relayout) {
        if (relayout) {
            setContent(content, content.getPreferredSize());
        } else {
            fPanel.remove(fContent);
            fContent = content;
            fPanel.add(content, BorderLayout.CENTER);
            fPanel.revalidate();
            fPanel.repaint();
        }
    }

    public void setFocusableWindowState(boolean focusable) {
        fDialog.setFocusableWindowState(focusable);
    }

    private void setContent(JComponent content, Dimension size) {
        if (fContent != null) {
            fPanel.remove(fContent);
        }
        fContent = content;
        fPanel.add(content, BorderLayout.CENTER);

        final Rectangle screen = getScreenBounds();
        ArrowDirection chosen = null;
        Rectangle bounds = null;
        for (ArrowDirection direction : fDirections) {
            bounds = place(direction, size);
            if (screen.contains(bounds)) {
                chosen = direction;
                break;
            }
        }
        if (chosen == null) {
            chosen = fDirections.get(0);
            bounds = place(chosen, size);
            bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
            bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
        }
        fPanel.fDirection = chosen;
        fPanel.fArrowAt = arrowOffset(chosen, bounds);
        fPanel.setBorder(BorderFactory.createEmptyBorder(
                PAD + (chosen == ArrowDirection.NORTH ? ARROW : 0),
                PAD + (chosen == ArrowDirection.WEST ? ARROW : 0),
                PAD + (chosen == ArrowDirection.SOUTH ? ARROW : 0),
                PAD + (chosen == ArrowDirection.EAST ? ARROW : 0)));
        fDialog.setBounds(bounds);
        fDialog.validate();
        if (fDialog.getGraphicsConfiguration().getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            fDialog.setShape(fPanel.shape(bounds.width, bounds.height));
        }
        fPanel.repaint();
    }

    /** The point the arrow aims at: the pointer, kept within the target, else the target's centre. */
    private Point aim() {
        final Point aim = new Point((int) fTarget.getCenterX(), (int) fTarget.getCenterY());
        if (fPointer != null) {
            aim.x = Math.max(fTarget.x, Math.min(fPointer.x, fTarget.x + fTarget.width));
            aim.y = Math.max(fTarget.y, Math.min(fPointer.y, fTarget.y + fTarget.height));
        }
        return aim;
    }

    /** The window bounds for an arrow pointing in the direction, the arrow touching the target's edge. */
    private Rectangle place(ArrowDirection direction, Dimension size) {
        final Point aim = aim();
        final boolean vertical = direction == ArrowDirection.NORTH || direction == ArrowDirection.SOUTH;
        final int width = size.width + 2 * PAD + (vertical ? 0 : ARROW);
        final int height = size.height + 2 * PAD + (vertical ? ARROW : 0);
        final Rectangle screen = getScreenBounds();
        final Rectangle r = new Rectangle(0, 0, width, height);
        if (vertical) {
            r.x = Math.max(screen.x, Math.min(aim.x - width / 2, screen.x + screen.width - width));
            r.y = direction == ArrowDirection.SOUTH ? fTarget.y - height : fTarget.y + fTarget.height;
        } else {
            r.y = Math.max(screen.y, Math.min(aim.y - height / 2, screen.y + screen.height - height));
            r.x = direction == ArrowDirection.EAST ? fTarget.x - width : fTarget.x + fTarget.width;
        }
        return r;
    }

    /** Where along its edge the arrow sits, in window coordinates. */
    private int arrowOffset(ArrowDirection direction, Rectangle bounds) {
        final Point aim = aim();
        if (direction == ArrowDirection.NORTH || direction == ArrowDirection.SOUTH) {
            return Math.max(ARC + ARROW, Math.min(aim.x - bounds.x, bounds.width - ARC - ARROW));
        }
        return Math.max(ARC + ARROW, Math.min(aim.y - bounds.y, bounds.height - ARC - ARROW));
    }

    private Rectangle getScreenBounds() {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            final GraphicsConfiguration configuration = device.getDefaultConfiguration();
            if (configuration.getBounds().intersects(fTarget)) {
                return configuration.getBounds();
            }
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getBounds();
    }

    /** Paints the balloon (tooltip colour, grey outline) behind the content. */
    private static final class BalloonPanel extends JPanel {
        private ArrowDirection fDirection = ArrowDirection.SOUTH;
        private int fArrowAt;

        BalloonPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        Shape shape(int width, int height) {
            final int top = fDirection == ArrowDirection.NORTH ? ARROW : 0;
            final int left = fDirection == ArrowDirection.WEST ? ARROW : 0;
            final int bottom = height - (fDirection == ArrowDirection.SOUTH ? ARROW : 0);
            final int right = width - (fDirection == ArrowDirection.EAST ? ARROW : 0);
            final Area area = new Area(new RoundRectangle2D.Double(left, top, right - left - 1, bottom - top - 1, ARC, ARC));
            final Path2D arrow = new Path2D.Double();
            switch (fDirection) {
                case NORTH:
                    arrow.moveTo(fArrowAt - ARROW, top + 1);
                    arrow.lineTo(fArrowAt, 0);
                    arrow.lineTo(fArrowAt + ARROW, top + 1);
                    break;
                case SOUTH:
                    arrow.moveTo(fArrowAt - ARROW, bottom - 2);
                    arrow.lineTo(fArrowAt, height - 1);
                    arrow.lineTo(fArrowAt + ARROW, bottom - 2);
                    break;
                case WEST:
                    arrow.moveTo(left + 1, fArrowAt - ARROW);
                    arrow.lineTo(0, fArrowAt);
                    arrow.lineTo(left + 1, fArrowAt + ARROW);
                    break;
                default:
                    arrow.moveTo(right - 2, fArrowAt - ARROW);
                    arrow.lineTo(width - 1, fArrowAt);
                    arrow.lineTo(right - 2, fArrowAt + ARROW);
                    break;
            }
            arrow.closePath();
            area.add(new Area(arrow));
            return area;
        }

        @Override
        protected void paintComponent(Graphics g) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final Shape shape = shape(getWidth(), getHeight());
            g2.setColor(TooltipUtils.getTooltipBackground());
            g2.fill(shape);
            g2.setColor(OUTLINE);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(shape);
            g2.dispose();
        }
    }
}

/*
 * Shows a component in an undecorated, always-on-top dialog shaped like a speech bubble, with a
 * small triangular pointer at an anchor point. The bubble is painted by hand except on Linux,
 * where a plain panel with a line border is used instead. update places the content and calls
 * setSizeAndLocation, which sizes the window from the content's preferred size plus a margin and
 * centres it on the anchor. It then keeps the window within the parent's left edge and the screen,
 * and stores the anchor in window coordinates for paint. fRatio, from 0 to 1, scales the painted
 * bubble during the grow animation in showWithAnimation and the shrink animation in
 * closeWithAnimation, and child components are painted only once it reaches 1.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;
import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public final class TooltipWindow extends MJDialog {
    /**
     * True puts the bubble above the anchor with the pointer on its bottom edge; false puts it
     * below with the pointer on its top edge.
     */
    private final boolean fAbove;
    private final boolean fContainWithinParent;
    /**
     * Vertical gap left between the window's bottom edge and the anchor y when the bubble is
     * above.
     */
    private final int fPaddingBelow;
    private final Window fParentWindow;
    private final Component fParent;
    private final Color fBackground;
    private final Color fBorder;
    private final boolean fAllowFocus;

    private Component fContent;
    /**
     * Anchor as passed to setSizeAndLocation, in screen coordinates.
     */
    private Point fScreenAnchorPoint;
    /**
     * The same anchor converted to this window's coordinates; paint takes its x as the pointer
     * position.
     */
    private Point fAnchorPoint;

    /**
     * Scale of the painted bubble; at 1 the shape is full size and children are drawn.
     */
    private double fRatio = 1;

    public TooltipWindow(final Window parentWindow,
            final Component parent,
            final boolean above,
            final boolean containWithinParent,
            final boolean allowFocus,
            final int paddingBelow,
            final Color background,
            final Color border) {
        fParentWindow = parentWindow;
        fParent = parent;
        fAbove = above;
        fPaddingBelow = paddingBelow;
        fContainWithinParent = containWithinParent;
        fBackground = background;
        fBorder = border;
        fAllowFocus = allowFocus;
        // showWithAnimation also turns focus off while animating and restores this setting when
        // the animation finishes.
        if (!fAllowFocus) {
            setFocusableWindowState(false);
        }

        setUndecorated(true);
        setAlwaysOnTop(true);

        // Off Linux the window is made non-opaque so that the area outside the painted bubble
        // stays see-through; on Linux a solid background is set and paint uses standard painting.
        if (!PlatformInfo.isLinux()) {
            AWTUtilities.setWindowOpaque(this, false);
        } else {
            setBackground(fBackground);
        }
        if (PlatformInfo.isMacintosh()) {
            // Stops the Mac window from being dragged by its background.
            getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
        }

        setLayout(new BorderLayout());
    }

    public boolean isAbove() {
        return fAbove;
    }

    public void showWithAnimation(final Component content, final int x, final int y) {
        // The animation starts at 0.15 scale, and the step shrinks by 20% on each 5 ms tick: 0.30,
        // 0.24, 0.192, 0.154. fRatio goes 0.45, 0.69, 0.882, then 1.036, which is clamped to 1 on
        // the fourth tick.
        fRatio = 0.15;
        setFocusableWindowState(false);
        update(content, x, y);
        show();

        // A one-element array lets the anonymous listener reach and stop its own timer.
        final Timer[] timer = new Timer[1];
        timer[0] = new Timer(5, new ActionListener() {
            double increment = 0.30;

            public void actionPerformed(final ActionEvent e) {
                fRatio += increment;
                increment *= 0.80;
                if (fRatio >= 1) { // Check for completion.
                    fRatio = 1;
                    timer[0].stop();
                    repaint();
                    // Focusability returns to the constructor's setting only after the final
                    // full-size paint.
                    setFocusableWindowState(fAllowFocus);
                    repaint();
                } else { // Update.
                    repaint();
                }
            }
        });
        timer[0].setRepeats(true);
        timer[0].start();
    }

    public void close() {
        // Only the Mac platform animates closing; elsewhere the window is disposed at once.
        if (PlatformInfo.isMacintosh()) {
            closeWithAnimation();
        } else {
            dispose();
        }
    }

    private void closeWithAnimation() {
        final Timer[] timer = new Timer[1];
        timer[0] = new Timer(5, new ActionListener() {
            // The step grows by 20% on each tick. From fRatio 1, the ninth tick leaves about
            // 0.168, and the tenth drives the ratio below zero, which is clamped to 0, so the
            // tenth tick disposes the window.
            double increment = -0.04;

            public void actionPerformed(final ActionEvent e) {
                fRatio += increment;
                fRatio = Math.max(0d, fRatio);
                increment *= 1.20;
                if (fRatio <= 0.15) { // Check for completion.
                    timer[0].stop();
                    dispose();
                } else { // Update.
                    repaint();
                }
            }
        });
        timer[0].setRepeats(true);
        timer[0].start();
    }

    public void update(final Component content, final int x, final int y) {
        // Removes the content from any previous parent before it is added here.
        if (content.getParent() != null) {
            content.getParent().remove(content);
        }
        // On Linux no bubble is painted, so the content is wrapped in a panel that supplies the
        // background and border.
        if (PlatformInfo.isLinux()) {
            final MJPanel panel = new MJPanel();
            panel.setBackground(fBackground);
            panel.setBorder(new LineBorder(fBorder));
            panel.add(content);
            fContent = panel;
        } else {
            fContent = content;
        }

        // Replaces any earlier content, so update can be called again while the window is shown.
        getContentPane().removeAll();
        getContentPane().add(fContent);

        setSizeAndLocation(x, y);
    }

    public Point getScreenAnchorPoint() {
        return fScreenAnchorPoint;
    }

    public void setSizeAndLocation(final int x, final int y) {
        // Off Linux a margin of 28 in width and 24 in height leaves room for the pointer, border
        // and shadow. For example, content of 200x100 gives a 228x124 window, placed at anchor x
        // minus 114.
        setSize((int) fContent.getPreferredSize().getWidth() + (PlatformInfo.isLinux() ? 0 : 28),
                (int) fContent.getPreferredSize().getHeight() + (PlatformInfo.isLinux() ? 0 : 24));
        // Above the anchor, the window's bottom edge sits fPaddingBelow over the anchor y; below
        // it, the window's top edge is at the anchor y.
        setLocation(x - (int) (getWidth() / 2), fAbove ? y - getHeight() - fPaddingBelow : y);
        final Point location = new Point(0, 0);
        SwingUtilities.convertPointToScreen(location, fParent);
        // With fContainWithinParent set, a window starting left of the parent's screen origin is
        // moved to 14 px right of that origin; the right edge is not checked against the parent.
        if (fContainWithinParent && (getX() < (int)(location.getX()))) {
            setLocation((int)(location.getX()) + 14, getY());
        }
        // The anchor is stored before the screen clamping below, so the pointer stays at the
        // anchor even when the window shifts sideways.
        fScreenAnchorPoint = new Point(x, y);
        fAnchorPoint = new Point(fScreenAnchorPoint);

        final Rectangle screenBounds = WindowUtils.getScreenBoundsWithOrNearestToPoint(fScreenAnchorPoint);
        if (screenBounds != null) {
            // The left edge is clamped first and then the right edge, so a window wider than the
            // screen ends up right-aligned.
            if (getX() < (int)(screenBounds.getX())) {
                setLocation((int)(screenBounds.getX()), getY());
            }
            if (getX() + (int)(getWidth()) > (int)(screenBounds.getX() + screenBounds.getWidth())) {
                setLocation((int)(screenBounds.getX() + screenBounds.getWidth() - getWidth()), getY());
            }
        }
        // The conversion runs after the final setLocation so that the window-relative anchor
        // matches where the window actually is.
        SwingUtilities.convertPointFromScreen(fAnchorPoint, this);
    }

    @Override
    public void paint(final Graphics graphics) {
        if (PlatformInfo.isLinux()) {
            super.paint(graphics);
            return;
        }
        Graphics2D g2 = (Graphics2D) graphics.create();
        // Clears the whole window before the shape is drawn.
        g2.clearRect(0, 0, (int) getWidth(), (int) getHeight());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // For a 228x124 window below an anchor at x 114 with fRatio 0.45: maxHeight 55, maxWidth
        // 102, minX 63, maxX 159 and minY 49, so the bubble spans y 8 to 49. At fRatio 1, minX is
        // 0, maxX is 222 and minY is 118.
        final int maxHeight = (int) (getHeight() * fRatio); // animation
        final int x = (int) (fAnchorPoint.getX());
        // The pointer is 8 px wide and 8 px tall. topY is where it meets the bubble body and
        // bottomY is its tip on the window edge.
        final int leftX = x - 4;
        final int rightX = x + 4;
        final int topY = fAbove ? (int)(getHeight()) - 8 : 8;
        final int bottomY = fAbove ? (int)(getHeight()) : 0;
        final int minY = fAbove ? (int)(getHeight()) - maxHeight : maxHeight - 5 - 1; // animation
        final int maxWidth = (int) (getWidth() * fRatio); // animation
        // At full size the body starts at the window's left edge; while animating it is centred on
        // the anchor x. The subtracted 6 leaves space on the right for the shadow.
        final int minX = fRatio == 1 ? 0 : x - maxWidth / 2; // animation
        final int maxX = minX + maxWidth - 5 - 1; // animation

        GeneralPath path = new GeneralPath();
        // The outline runs from the pointer tip around the body and back to the tip. On the Mac it
        // rounds the corners with 6 px quadratic curves; elsewhere the corners are square.
        int arc = 6;
        if (PlatformInfo.isMacintosh()) {
            if (fAbove) {
                path.append(new Line2D.Double(x, bottomY, leftX, topY), true);
                path.append(new Line2D.Double(leftX, topY, minX + arc, topY), true);
                path.append(new QuadCurve2D.Double(minX + arc, topY, minX, topY, minX, topY - arc), true);
                path.append(new Line2D.Double(minX, topY - arc, minX, minY + arc), true);
                path.append(new QuadCurve2D.Double(minX, minY + arc, minX, minY, minX + arc, minY), true);
                path.append(new Line2D.Double(minX + arc, minY, maxX - arc, minY), true);
                path.append(new QuadCurve2D.Double(maxX - arc, minY, maxX, minY, maxX, minY + arc), true);
                path.append(new Line2D.Double(maxX, minY + arc + .5, maxX, topY - arc), true);
                path.append(new QuadCurve2D.Double(maxX, topY - arc, maxX, topY, maxX - arc, topY), true);
                path.append(new Line2D.Double(maxX - arc, topY, rightX, topY), true);
                path.append(new Line2D.Double(rightX, topY, x, bottomY), true);
            } else {
                path.append(new Line2D.Double(x, bottomY, leftX, topY), true);
                path.append(new Line2D.Double(leftX, topY, minX + arc, topY), true);
                path.append(new QuadCurve2D.Double(minX + arc, topY, minX, topY, minX, topY + arc), true);
                path.append(new Line2D.Double(minX, topY + arc, minX, minY - arc), true);
                path.append(new QuadCurve2D.Double(minX, minY - arc, minX, minY, minX + arc, minY), true);
                path.append(new Line2D.Double(minX + arc, minY, maxX - arc, minY), true);
                path.append(new QuadCurve2D.Double(maxX - arc, minY, maxX, minY, maxX, minY - arc), true);
                path.append(new Line2D.Double(maxX, minY - arc + .5, maxX, topY + arc), true);
                path.append(new QuadCurve2D.Double(maxX, topY + arc, maxX, topY, maxX - arc, topY), true);
                path.append(new Line2D.Double(maxX - arc, topY, rightX, topY), true);
                path.append(new Line2D.Double(rightX, topY, x, bottomY), true);
            }
        } else {
            path.append(new Line2D.Double(x, bottomY, leftX, topY), true);
            path.append(new Line2D.Double(leftX, topY, minX, topY), true);
            path.append(new Line2D.Double(minX, topY, minX, minY), true);
            path.append(new Line2D.Double(minX, minY, maxX,  minY), true);
            path.append(new Line2D.Double(maxX, minY, maxX,  topY), true);
            path.append(new Line2D.Double(maxX, topY, rightX, topY), true);
            path.append(new Line2D.Double(rightX, topY, x, bottomY), true);
        }

        // The shadow is five one-pixel lines along the body's right and bottom edges, each shifted
        // one pixel further down and right. Alpha falls from 0.20 by a factor of 0.6 on the Mac
        // (0.12, 0.072 and so on) and by halves elsewhere (0.10, 0.05 and so on).
        float a = (float) 0.20;
        int shadowStartTop = fAbove ? topY + 1 : maxHeight - 5;
        int shadowStartBottom = fAbove ? minY + 5: topY + 5;
        int shadowEnd = fAbove ? topY : maxHeight - 6;
        final int maxJ = 5;
        for (int j = 0; j < maxJ; j++) {
            g2.setColor(new Color(0, 0, 0, a));
            if (PlatformInfo.isMacintosh()) {
                g2.drawLine(minX + maxWidth - 5 + j, shadowStartBottom + j, minX + maxWidth - 5 + j, shadowEnd + j - arc - 1);
                g2.draw(new QuadCurve2D.Double(minX + maxWidth - 5 + j, shadowEnd + j - arc, minX + maxWidth - 5 + j, shadowEnd + j, minX + maxWidth - 5 + j - arc, shadowStartTop + j));
                g2.drawLine(minX + 5 + j, shadowStartTop + j, minX + maxWidth - 5 + j - arc - 1, shadowStartTop + j);
            } else {
                g2.drawLine(minX + maxWidth - 5 + j, shadowStartBottom + j, minX + maxWidth - 5 + j, shadowEnd + j);
                g2.drawLine(minX + 5 + j, shadowStartTop + j, minX + maxWidth - 5 + j, shadowStartTop + j);
            }
            if (PlatformInfo.isMacintosh()) {
                a *= 0.6;
            } else {
                a /= 2;
            }
        }

        if (!PlatformInfo.isLinux()) {
            // The body is filled with the background colour at 0.93 alpha on the Mac and 0.85
            // elsewhere, then outlined in the border colour.
            float u = PlatformInfo.isMacintosh() ? 0.93f : 0.85f;
            g2.setColor(new Color((float)(fBackground.getRed()) / 255,
                    (float)(fBackground.getGreen()) / 255,
                    (float)(fBackground.getBlue()) / 255,
                    u));
        } else {
            g2.setColor(fBackground);
        }
        g2.fill(path);

        g2.setColor(fBorder);
        g2.draw(path);

        // Off the Mac, each text component, label and checkbox gets eight rounded rectangles, each
        // inset one pixel further per side, with alpha rising from 0.86 to 0.93. These make the
        // area behind the control more solid than the translucent body. Each rectangle starts at
        // least at x 6 and y 6 (above) or 16 (below), and is capped at the window size minus 16 in
        // width and 24 in height.
        if (!PlatformInfo.isMacintosh()) {
            // Cut out areas for text fields, labels, and checkboxes
            final List componentList = new ArrayList();
            componentList.addAll(TreeUtils.findComponents(this, JTextComponent.class));
            componentList.addAll(TreeUtils.findComponents(this, JLabel.class));
            componentList.addAll(TreeUtils.findComponents(this, JCheckBox.class));
            for (final Iterator i = componentList.iterator(); i.hasNext(); ) {
                final Component component = (Component) i.next();
                final Point location = component.getLocation();
                final Point converted = SwingUtilities.convertPoint(component.getParent(), location, this);
                final int componentX = Math.max(6, (int)(converted.getX()));
                final int componentY = Math.max(fAbove ? 6 : 16, (int)(converted.getY()));
                final int componentWidth = Math.min(getWidth() - 16, component.getWidth());
                final int componentHeight = Math.min(getHeight() - 24, component.getHeight());
                for (int j = 0; j < 8; j++) {
                    final float alpha = (float) (0.86 + j * 0.01);
                    g2.setColor(new Color((float)(fBackground.getRed()) / 255,
                            (float)(fBackground.getGreen()) / 255,
                            (float)(fBackground.getBlue()) / 255,
                            alpha));
                    g2.fill(new RoundRectangle2D.Double(componentX + j, componentY + j,  componentWidth - j * 2, componentHeight - j * 2, 10.0, 10.0));
                }
            }
        }
        // End cutouts

        g2.dispose();

        // Children are drawn only at full size, so during either animation only the shape is
        // visible.
        if (fRatio >= 1) {
            paintComponents(graphics);
        }
    }
}

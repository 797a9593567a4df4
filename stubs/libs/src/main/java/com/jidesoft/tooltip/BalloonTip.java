/*
 * Stand-in for the commercial JIDE tooltip library (not served; jide-oss has no com.jidesoft.tooltip):
 * a balloon-shaped tip holding a content component. show(owner, x, y) shows it in a JidePopup (from
 * jide-oss) whose pointer, at the balloon's bottom-left corner, points at (x, y) in the owner;
 * customizePopup is the hook that sets the popup up before it shows. The tip is visible while its popup
 * is shown; hide() (or setVisible(false)) hides the popup.
 */
package com.jidesoft.tooltip;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class BalloonTip extends JComponent {

    private final JComponent fContent;
    private RoundedRectangularBalloonShape fBalloonShape = new RoundedRectangularBalloonShape();
    private ShadowStyle fShadowStyle;
    private JidePopup fPopup;

    public BalloonTip(JComponent content) {
        fContent = content;
        add(content);
        setOpaque(false);
        final Color background = UIManager.getColor("ToolTip.background");
        setBackground(background != null ? background : new Color(255, 255, 225));
        setForeground(Color.GRAY);
        setVisible(false);
    }

    /**
     * Sets up the popup that shows the tip: no border, no background of its own, this tip as its content.
     */
    protected void customizePopup(JidePopup popup) {
        popup.setBorder(BorderFactory.createEmptyBorder());
        popup.setOpaque(false);
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(this, BorderLayout.CENTER);
    }

    /**
     * The shadow drawn under the balloon; null for none.
     */
    public void setShadowStyle(ShadowStyle style) {
        fShadowStyle = style;
        repaint();
    }

    public void setBalloonShape(RoundedRectangularBalloonShape shape) {
        fBalloonShape = shape;
        revalidate();
        repaint();
    }

    public void show(Component owner, int x, int y) {
        setVisible(false);
        final JidePopup popup = new JidePopup();
        fPopup = popup;
        setVisible(true);
        customizePopup(popup);
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (fPopup == popup) {
                    setVisible(false);
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        final Point location = new Point(x, y - getPreferredSize().height);
        SwingUtilities.convertPointToScreen(location, owner);
        popup.setOwner(owner);
        popup.showPopup(location.x, location.y, owner);
    }

    /**
     * Hides the tip and its popup.
     */
    @Override
    @Deprecated
    public void hide() {
        super.hide();
        if (fPopup != null) {
            final JidePopup popup = fPopup;
            fPopup = null;
            popup.hidePopupImmediately();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension content = fContent.getPreferredSize();
        final Insets insets = fBalloonShape.getInsets(content);
        return new Dimension(content.width + insets.left + insets.right, content.height + insets.top + insets.bottom);
    }

    @Override
    public void doLayout() {
        final Insets insets = fBalloonShape.getInsets(fContent.getPreferredSize());
        fContent.setBounds(insets.left, insets.top, getWidth() - insets.left - insets.right,
                getHeight() - insets.top - insets.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Shape outline = fBalloonShape.createOutline(getSize());
        if (fShadowStyle != null) {
            fShadowStyle.paintShadow(g2, outline);
        }
        g2.setColor(getBackground());
        g2.fill(outline);
        g2.setColor(getForeground());
        g2.draw(outline);
        g2.dispose();
    }
}

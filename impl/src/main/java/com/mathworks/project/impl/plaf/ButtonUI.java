/*
 * Swing button UI base for icon buttons that draws its own pressed or armed background and leaves
 * the icon to subclasses. installUI registers one listener object per button for six event kinds.
 * That listener updates the button model (armed on hover or focus, pressed on a left click,
 * clicked on Enter) and repaints, and paint reads the model afresh each time. Subclasses supply a
 * spacer that sets the preferred, minimum and maximum size and places the content. The class keeps
 * no per-button fields, so one instance can serve many buttons, and uninstall finds the listener
 * again by scanning the button's mouse listeners.
 */
package com.mathworks.project.impl.plaf;

import com.mathworks.mwswing.MJPanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

public abstract class ButtonUI extends BasicButtonUI {

    /*
     * If this client property is set to true, the paint method paints the button as armed.
     */
    public static final String BUTTON_SELECTED_BY_KEY = "BUTTON_SELECTED_BY_KEY";
    
    /** {@inheritDoc} */
    @Override
    public void paint(final Graphics g, final JComponent c) {

        // Works on a copy of the graphics so the antialiasing hint and clip changes stay off the
        // caller's context; the copy is disposed at the end of paint.
        Graphics2D g2 = (Graphics2D)g.create();
        AbstractButton b = (AbstractButton)c;
        ButtonModel model = b.getModel();
        Rectangle workRect = LAFUtil.getWorkArea(b);
        Shape oldClip = g2.getClip();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean isSelectedByKey = false;
        // Only a Boolean value counts; a missing property or a value of any other type leaves the
        // key-selected state false.
        Object isOn = c.getClientProperty(BUTTON_SELECTED_BY_KEY);
        if (isOn instanceof Boolean) {
            isSelectedByKey = (Boolean)isOn;
        }
        // Pressed wins over every armed condition, so at most one background is drawn; since &&
        // binds tighter than ||, focus arms only when focus painting is on and the button has
        // focus, and with no condition met only the content is painted.
        if (isPressed(b)) {
            paintPressed(g2, b, workRect);
        } else if (model.isArmed() || b.isFocusPainted() && b.hasFocus() || isSelectedByKey) {
            paintArmed(g2, b, workRect);
        }
        // Puts back the clip captured before the background was painted, so paintContent is not
        // held to any clip the background helpers set; a null original clip is left alone.
        if (oldClip != null) {
            g2.setClip(oldClip);
        }
        paintContent(g2, b, workRect);
        g2.dispose();
    }

    // Return whether the button is pressed.
    private boolean isPressed(final AbstractButton b) {
        ButtonModel model = b.getModel();
        return model.isPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void installUI(final JComponent c) {
        // Only the listeners and the two defaults below are installed here.
        installListeners(c);
        installDefaults(c);
    }

    @Override
    public void uninstallUI(final JComponent c) {
        // Only the listeners are removed; the opacity and border set at install stay on the
        // component.
        uninstallListeners(c);
    }

    /**
     * Makes the component non-opaque and removes its border.
     *
     * @param jc
     *            the current component.
     */
    private void installDefaults(final JComponent jc) {
        // Non-opaque lets the parent show through wherever paint draws no background, which is the
        // idle state.
        jc.setOpaque(false);
        jc.setBorder(null);
    }

    /**
     * Minimum and maximum both equal the preferred size, so layouts that honor them keep the
     * button at its icon-plus-spacer size.
     */
    @Override
    public Dimension getMinimumSize(JComponent c) {
        return getPreferredSize(c);
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        return getPreferredSize(c);
    }

    /**
     * Registers all listeners with the component.
     *
     * @see #uninstallListeners
     * @param c -
     */
    private void installListeners(final JComponent c) {
        // One listener object serves all six event kinds; its registration as a mouse listener is
        // what getButtonListener relies on later to find it.
        AppsButtonListener listener = newAppsButtonListener((AbstractButton)c);
        c.addMouseListener(listener);
        c.addMouseMotionListener(listener);
        c.addFocusListener(listener);
        c.addPropertyChangeListener(listener);
        c.addKeyListener(listener);
        ((AbstractButton)c).addChangeListener(listener);
    }

    /**
     * Unregisters all listeners that were added in the <code>installListeners</code> method.
     *
     * @param c
     *            the JComponent.
     */
    private void uninstallListeners(final JComponent c) {
        // The listener is looked up rather than stored, because one UI instance may be shared by
        // many buttons; if none is found, null goes to each remove call, which the Swing remove
        // methods ignore.
        AppsButtonListener listener = getButtonListener((AbstractButton)c);
        c.removeMouseListener(listener);
        c.removeMouseMotionListener(listener);
        c.removeFocusListener(listener);
        c.removePropertyChangeListener(listener);
        c.removeKeyListener(listener);
        ((AbstractButton)c).removeChangeListener(listener);
    }

    /**
     * Factory method to create a AppsButtonListener for the given button.
     *
     * @param b -
     * @return AppsButtonListener
     */
    private AppsButtonListener newAppsButtonListener(final AbstractButton b) {
        return new AppsButtonListener(b);
    }

    // Get the button listener from the component.
    private AppsButtonListener getButtonListener(final AbstractButton b) {
        // Returns the first AppsButtonListener among the mouse listeners, or null when none is
        // registered.
        MouseListener[] mouselisteners = b.getMouseListeners();
        if (mouselisteners != null) {
            for (MouseListener mouselistener : mouselisteners) {
                if (mouselistener instanceof AppsButtonListener) {
                    return (AppsButtonListener)mouselistener;
                }
            }
        }
        return null;
    }

    /**
     * Listener for ButtonModel changes, Mouse, MouseMotion, focus, property and key events for the button UI.
     */
    private class AppsButtonListener implements MouseListener, MouseMotionListener, FocusListener,
                                                PropertyChangeListener, ChangeListener, KeyListener {
        private final AbstractButton fButton;


        /**
         * Constructor
         *
         * @param ab -
         */
        public AppsButtonListener(final AbstractButton ab) {
            fButton = ab;
        }

        /**
         * This method is called when a property of the button changes.
         *
         */
        public void propertyChange(final PropertyChangeEvent e) {
            // Any property change relays out and repaints, since the icon drives the preferred
            // size.
            fButton.revalidate();
            fButton.repaint();
        }


        /**
         * This method is called when the state changes within the ButtonModel.
         *
         */
        public void stateChanged(final ChangeEvent ce) {
            fButton.revalidate();
            fButton.repaint();
        }


        /** {@inheritDoc} */
        public void focusGained(final FocusEvent e) {
            // Arming on focus gain makes paint show the armed background for keyboard focus too.
            fButton.getModel().setArmed(true);
            fButton.repaint();
        }

        /** {@inheritDoc} */
        public void focusLost(final FocusEvent e) {
            fButton.getModel().setArmed(false);
            fButton.repaint();
        }

        public void mouseDragged(final MouseEvent e) {
        }

        public void mouseMoved(final MouseEvent e) {
        }

        public void mouseClicked(final MouseEvent e) {
        }

        public void mousePressed(final MouseEvent e) {
            // Only a left press inside the button on an enabled model arms and presses it; any
            // other press changes nothing.
            if (SwingUtilities.isLeftMouseButton(e) && fButton.contains(e.getX(), e.getY())) {
                ButtonModel buttonmodel = fButton.getModel();
                if (buttonmodel.isEnabled()) {
                    buttonmodel.setArmed(true);
                    buttonmodel.setPressed(true);
                }
            }
        }

        public void mouseReleased(final MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Clears pressed on any left release, even outside the button; with a
                // DefaultButtonModel, a release while still armed is what fires the action.
                fButton.getModel().setPressed(false);
            }
        }

        public void mouseEntered(final MouseEvent e) {
            // When the parent is an MJPanel carrying the specific name tested here, hovering also
            // moves focus to the button; in every case hovering arms it.
            if (((fButton.getParent() instanceof MJPanel)) &&
                    (fButton.getParent().getName() != null) &&
                    (fButton.getParent().getName().equals("sally.icon.panel"))) {
                fButton.requestFocus();
            }
            fButton.getModel().setArmed(true);
        }

        public void mouseExited(final MouseEvent e) {
            // A focused button stays armed after the pointer leaves, in step with focusGained;
            // otherwise the hover highlight ends.
            if (!fButton.hasFocus()) {
                fButton.getModel().setArmed(false);
            }
        }

        public void keyTyped(final KeyEvent e) {
            // KeyEvent.VK_ENTER equals the newline character, so typing Enter clicks the button
            // programmatically.
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                fButton.doClick();
            }
        }

        public void keyPressed(final KeyEvent e) {
        }

        public void keyReleased(final KeyEvent e) {
        }

    }

    /**
     * Paints armed button.
     *
     * @param g
     *            current graphics.
     * @param b
     *            the current button.
     * @param rect
     *            -
     */
    private void paintArmed(final Graphics2D g, final AbstractButton b, final Rectangle rect) {
        LAFUtil.drawButtonArmedRect(g, rect);
    }

    /**
     * Paints pressed button.
     *
     * @param g
     *            current graphics.
     * @param rect
     *            the rectangle that represents the current button in pixel space.
     */
    private void paintPressed(final Graphics2D g, final AbstractButton b, final Rectangle rect) {
        // The pressed background uses the rectangle LAFUtil derives from the work area, while the
        // armed one uses the work area as is.
        LAFUtil.drawRoundButtonPressedRect(g, LAFUtil.getButtonRect(rect));
    }

    protected abstract int getSpacer();
    
    protected abstract void paintContent(Graphics2D g2, AbstractButton b, Rectangle workRect);

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        // The button must have an icon: the assert runs only when assertions are enabled, and a
        // null icon throws NullPointerException on the next line.
        assert (c instanceof AbstractButton);
        Icon icon = ((AbstractButton)c).getIcon();
        // Example: a spacer of 7 and a 24 by 24 icon give a preferred size of 38 by 38.
        final int width = 2 * getSpacer() + icon.getIconWidth();
        final int height = 2 * getSpacer() + icon.getIconHeight();
        return new Dimension(width, height);
    }
}

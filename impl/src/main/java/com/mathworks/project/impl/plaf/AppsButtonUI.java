/*
 * Base painter for icon buttons that draw their own background state and have no border or opaque
 * fill. paint copies the Graphics, draws a pressed or armed background through LAFUtil, then hands
 * the content area to the subclass's paintContent. getPreferredSize sizes the button from its icon
 * plus twice the subclass's getSpacer. Button state is driven by one listener per button, created
 * in installUI and found again in uninstallUI by scanning the mouse listeners. That listener arms
 * the model on hover or focus, presses it on left clicks, clicks the button on Enter, and repaints
 * on property and state changes; because it holds the button itself, a subclass can share one UI
 * instance among buttons.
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

public abstract class AppsButtonUI extends BasicButtonUI
{
    /** Client property used to indicate that the button was selected using the keyboard. */
    public static final String BUTTON_SELECTED_BY_KEY = "BUTTON_SELECTED_BY_KEY";

    @Override
    public void paint( final Graphics aGraphics,
                       final JComponent aComponent )
    {
        // Works on a copy, so the antialiasing hint and clip changes stay local; the copy is
        // disposed at the end.
        final Graphics2D g2d = (Graphics2D)aGraphics.create();

        final AbstractButton b = (AbstractButton)aComponent;
        final ButtonModel mod = b.getModel();
        final Rectangle content_rect = LAFUtil.getWorkArea( b );

        // Save the graphics clip before painting background
        final Shape clip = g2d.getClip();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Check if button has been selected using the keyboard
        boolean selectedByKey = false;
        // Only a Boolean value counts; any other value, or no value, leaves the flag false.
        Object objSelected = aComponent.getClientProperty(BUTTON_SELECTED_BY_KEY);
        if (objSelected instanceof Boolean) {
            selectedByKey = (Boolean) objSelected;
        }

        // Pressed takes precedence. Otherwise the armed look is used when the model is armed, when
        // a button that paints focus has focus, or when the keyboard flag is set; && binds before
        // ||.
        if( isPressed( b ) )
        {
            paintPressed( g2d, b, content_rect );
        }
        else if( mod.isArmed() || b.isFocusPainted() && b.hasFocus() || selectedByKey)
        {
            paintArmed( g2d, b, content_rect );
        }

        // restore the graphics clip
        if ( clip != null ) { g2d.setClip( clip ); }
        // Content is drawn after the background, with the clip as it was before the background was
        // drawn.
        paintContent(g2d, b, content_rect);
        g2d.dispose();
    }

    private boolean isPressed( final AbstractButton aButton )
    {
        final ButtonModel model = aButton.getModel();
        return model.isPressed();
    }

    /**
     * Installs this class's listener before its defaults, and does not call the base class
     * installUI.
     */
    @Override
    public void installUI( final JComponent c )
    {
        installListeners( c );
        installDefaults( c );
    }

    @Override
    public void uninstallUI( final JComponent c )
    {
        uninstallListeners( c );
    }

    private void installDefaults( final JComponent aComp )
    {
        // Non-opaque and borderless, so only what paint draws is visible.
        aComp.setOpaque( false );
        aComp.setBorder( null );
    }

    /**
     * Minimum and maximum both equal the preferred size, so layouts that respect them keep the
     * button at its icon-based size.
     */
    @Override
    public Dimension getMinimumSize( final JComponent aComponent )
    {
        return getPreferredSize( aComponent );
    }

    @Override
    public Dimension getMaximumSize( final JComponent aComponent )
    {
        return getPreferredSize( aComponent );
    }

    private void installListeners( final JComponent aComp )
    {
        final AppsButtonListener gjaLis = newAppsButtonListener( (AbstractButton)aComp );

        aComp.addMouseListener( gjaLis );
        aComp.addMouseMotionListener( gjaLis );
        aComp.addFocusListener( gjaLis );
        aComp.addPropertyChangeListener( gjaLis );
        aComp.addKeyListener( gjaLis );
        ( (AbstractButton)aComp ).addChangeListener( gjaLis );
    }

    private void uninstallListeners( final JComponent aComp )
    {
        // Looks up the listener installed earlier; if none is found, this is null.
        final AppsButtonListener gjaLis = getButtonListener( (AbstractButton)aComp );
        aComp.removeMouseListener( gjaLis );
        aComp.removeMouseMotionListener( gjaLis );
        aComp.removeFocusListener( gjaLis );
        aComp.removePropertyChangeListener( gjaLis );
        aComp.removeKeyListener( gjaLis );
        ( (AbstractButton)aComp ).removeChangeListener( gjaLis );
    }

    private AppsButtonListener newAppsButtonListener( final AbstractButton aButton )
    {
        return new AppsButtonListener( aButton );
    }

    /**
     * Returns the first AppsButtonListener among the button's mouse listeners, or null if there is
     * none. The same object is registered for every listener type, so this one match is used to
     * remove all of them.
     */
    private AppsButtonListener getButtonListener( final AbstractButton aButton )
    {
        AppsButtonListener lis = null;
        final MouseListener[] mouseListeners = aButton.getMouseListeners();
        if ( mouseListeners != null )
        {
            for ( final MouseListener mouseListener : mouseListeners )
            {
                if ( mouseListener instanceof AppsButtonListener )
                {
                    lis = (AppsButtonListener)mouseListener;
                    break;
                }
            }
        }
        return lis;
    }

    private void paintPressed( final Graphics2D g2d,
                               final AbstractButton b,
                               final Rectangle content_rect )
    {
        final Shape rect = LAFUtil.getButtonRect( content_rect );
        LAFUtil.drawRoundButtonPressedRect( g2d, rect );
    }

    private void paintArmed( final Graphics2D g2d,
                             final AbstractButton b,
                             final Rectangle content_rect )
    {
        LAFUtil.drawButtonArmedRect( g2d, content_rect );
    }

    protected abstract void paintContent( Graphics2D g2d,
                                          AbstractButton b,
                                          Rectangle content_rect );

    /**
     * Requires the button to have an icon. With a spacer of 5 and a 16 by 16 icon, the size is 26
     * by 26.
     */
    @Override
    public Dimension getPreferredSize( final JComponent c )
    {
        assert c instanceof AbstractButton;
        final Icon ic = ((AbstractButton)c).getIcon();
        int prefWidth = getSpacer() * 2 + ic.getIconWidth();
        int prefHeight = getSpacer() * 2 + ic.getIconHeight();
        return new Dimension( prefWidth, prefHeight );
    }

    /**
     * Padding in pixels added on each side of the icon; the subclasses also use it as the top
     * offset of the painted icon.
     */
    protected abstract int getSpacer();


    /**
     * One instance per button, registered under six listener interfaces; it holds the button, so
     * the shared UI object needs no per-button fields.
     */
    private class AppsButtonListener extends Object implements MouseListener,
                                                               MouseMotionListener,
                                                               FocusListener,
                                                               PropertyChangeListener,
                                                               ChangeListener,
                                                               KeyListener
    {
        private final AbstractButton fButton;

        public AppsButtonListener( final AbstractButton aButton )
        {
            fButton = aButton;
        }

        // PropertyChangeListener
        @Override
        public void propertyChange( final PropertyChangeEvent aEv )
        {
            // Revalidates as well as repaints, since the preferred size depends on the button's
            // icon.
            fButton.revalidate();
            fButton.repaint();
        }


        // ChangeListener
        @Override
        public void stateChanged( final ChangeEvent aEv )
        {
            fButton.revalidate();
            fButton.repaint();
        }

        // FocusListener
        @Override
        public void focusGained( final FocusEvent aEv )
        {
            // Focus arms the model, so the armed background shows while the button has keyboard
            // focus.
            fButton.getModel().setArmed(true);
            fButton.repaint();
        }

        @Override
        public void focusLost( final FocusEvent aEv )
        {
            fButton.getModel().setArmed(false);
            fButton.repaint();
        }

        // MouseListener
        @Override
        public void mouseClicked( final MouseEvent aEv )
        {
        }

        // MouseMotionListener
        @Override
        public void mouseDragged( final MouseEvent aE )
        {
        }

        @Override
        public void mouseMoved( final MouseEvent aEv )
        {
        }

        @Override
        public void mousePressed( final MouseEvent aEv )
        {
            // A press arms and presses the model only if it is a left press inside the button on
            // an enabled model; paint then shows the pressed background.
            if( SwingUtilities.isLeftMouseButton( aEv ) &&
                fButton.contains( aEv.getX(), aEv.getY() ) )
            {
                final ButtonModel model = fButton.getModel();
                if( model.isEnabled() )
                {
                    model.setArmed( true );
                    model.setPressed( true );
                }
            }
        }

        @Override
        public void mouseReleased( final MouseEvent aEv )
        {
            if( SwingUtilities.isLeftMouseButton( aEv ) )
            {
                // Clears only the pressed flag and leaves armed set; a default button model fires
                // the action when pressed is cleared while armed.
                fButton.getModel().setPressed( false );
            }
        }

        @Override
        public void mouseEntered( final MouseEvent aEv )
        {            
            // When the parent is an MJPanel with the specific name checked here, hovering also
            // moves keyboard focus to the button.
            if (fButton.getParent() instanceof MJPanel && fButton.getParent().getName() != null &&
                fButton.getParent().getName().equals("sally.icon.panel")) {
                fButton.requestFocus();
            }
            fButton.getModel().setArmed(true);
        }

        @Override
        public void mouseExited( final MouseEvent aEv )
        {
            // A focused button stays armed after the pointer leaves, which matches focusGained.
            if (!fButton.hasFocus()) {
                fButton.getModel().setArmed(false);
            }
        }

        // KeyListener
        public void keyTyped( final KeyEvent aE )
        {
            // The Enter character clicks the button through doClick, which presses, releases and
            // fires its action.
            if (aE.getKeyChar() == '\n')
            {
                fButton.doClick();
            }
        }

        public void keyPressed( final KeyEvent aE )
        {
        }


        public void keyReleased( final KeyEvent aE )
        {
        }
    }
}

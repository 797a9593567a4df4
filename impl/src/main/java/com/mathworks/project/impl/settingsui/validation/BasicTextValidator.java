/*
 * Attaches live validation to a text component: each typed key is checked by the rule and dropped
 * if rejected, and after each insert or removal the whole text is checked and reverted to the last
 * accepted text and caret if it fails. Errors appear in a balloon tip at the field's right edge.
 * fLastKnownText and fLastKnownCaretPosition hold the revert target, and fSuppressCheck shuts off
 * checking and caret tracking while a revert runs. Whole-text checks only happen while the field
 * has focus; changes made without focus are simply taken as the new baseline.
 */
package com.mathworks.project.impl.settingsui.validation;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;
import com.mathworks.mwswing.MJLabel;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Implements basic text validation for a JTextComponent.
 * A balloon tip displays the error message and invalid edits are reverted.
 */
public final class BasicTextValidator
{
    /**
     * The constructor registers all listeners on this field, so the validator keeps working even
     * if the caller drops its reference.
     */
    private final JTextComponent  fField;
    private final BalloonTip      fTip;
    private final MJLabel         fTipContent;
    /**
     * Asked once per typed key in keyTyped and once for the full text after every document insert
     * or removal.
     */
    private final ValidationRule  fRule;
    
    /**
     * Caret position to restore after a revert; kept by the caret listener, except while a revert
     * is pending, and by checkText when text is accepted.
     */
    private int           fLastKnownCaretPosition;
    /**
     * Last text the rule accepted, or text set while the field had no focus; the revert writes
     * this back.
     */
    private String        fLastKnownText;
    /**
     * Set when a revert is scheduled and cleared only after both deferred steps have run; while
     * set, document changes, including the revert's own setText, are not checked and caret moves
     * are not recorded.
     */
    private boolean       fSuppressCheck;
    /**
     * When false, showMessage only hides the tip; rejected keys are still consumed and invalid
     * text is still reverted.
     */
    private boolean       fMessageAllowed = true;

    public BasicTextValidator( JTextComponent field, ValidationRule rule )
    {
        fField        = field;
        // Seeds the baseline with the current text, so the first invalid edit reverts to it.
        fLastKnownText = fField.getText();
        fRule          = rule;
        
        // Prepare tip.
        fTipContent = new MJLabel();
        fTip = new BalloonTip( fTipContent )
        {
            @Override
            protected void customizePopup( final JidePopup popup )
            {
                super.customizePopup( popup );
                
                popup.setResizable( false );
            }
        };
        fTip.setShadowStyle( null );
        fTip.setBalloonShape( new RoundedRectangularBalloonShape()
        {
            {
                setBalloonSizeRatio( 0.8 );
            }
            
            @Override
            public Insets getInsets( Dimension borderSize )
            {
                // Returns the same fixed insets whatever border size is passed, with a larger
                // bottom margin than the other sides.
                return new Insets( 6, 6, 25, 6 );
            }
        } );
        
        // Add listeners.
        fField.addFocusListener( new FocusAdapter()
        {    
            @Override
            public void focusLost( FocusEvent e )
            {
                // Hides the tip on focus loss because whole-text checks stop once the field loses
                // focus.
                if ( fTip.isVisible() )
                {
                    fTip.hide();
                }
            }
        } );

        fField.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyTyped( final KeyEvent event )
            {
                final String errorMessage = fRule.getErrorMessage( event );
                if ( errorMessage != null )
                {
                    showMessage( errorMessage );
                    // Consuming the event keeps the character out of the document, so the document
                    // listener never sees it.
                    event.consume();
                }
                else
                {
                    // Any accepted keystroke clears a message left from an earlier error.
                    fTip.hide();
                }
            }
        } );

        fField.getDocument().addDocumentListener( new DocumentListener()
        {
            public void insertUpdate( final DocumentEvent e )
            {
                checkText();
            }

            public void removeUpdate( final DocumentEvent e )
            {
                checkText();
            }

            // Attribute changes leave the text as it is, so no check is needed.
            public void changedUpdate( final DocumentEvent e )
            {
            }
        } );

        fField.getCaret().addChangeListener( new ChangeListener()
        {
            public void stateChanged( final ChangeEvent event )
            {
                // Skipped during a revert so caret moves caused by setText don't overwrite the
                // position about to be restored.
                if ( ! fSuppressCheck )
                {
                    fLastKnownCaretPosition = fField.getCaretPosition();
                }
            }
        } );
    }
    
    /**
     * Makes the empty string the revert target, so the next invalid edit clears the field and puts
     * the caret at 0.
     */
    public void reset()
    {
        fLastKnownCaretPosition = 0;
        fLastKnownText = "";
    }
    
    public void setMessageAllowed( final boolean messageAllowed )
    {
        fMessageAllowed = messageAllowed;
    }

    private void checkText()
    {
        // Unfocused changes are accepted unchecked and become the baseline; the revert's own
        // setText also lands here because fSuppressCheck is set.
        if ( fSuppressCheck || !fField.hasFocus() )
        {
            fLastKnownText = fField.getText();
            return;
        }

        final String errorMessage = fRule.getErrorMessage( fField.getText() );
        if ( errorMessage != null )
        {
            showMessage( errorMessage );

            // Reset contents to last-known good.
            fSuppressCheck = true;
            // Swing forbids changing a document from inside its own listener notification, so the
            // reset is posted to the event queue.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    fField.setText( fLastKnownText );
                    // The caret is restored in a further queued step, so it runs after the new
                    // text is in place and after events queued in the meantime.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // The saved position may lie past the end of the restored text,
                                // which makes setCaretPosition throw.
                                fField.setCaretPosition( fLastKnownCaretPosition );
                            }
                            catch ( RuntimeException e )
                            {
                                // Ignore a caret position that no longer fits the text.
                            }
                            fSuppressCheck = false;
                        }
                    } );
                }
            } );
        }
        else
        {
            // Accepted text and caret become the new revert target.
            fLastKnownCaretPosition = fField.getCaretPosition();
            fLastKnownText = fField.getText();
        }
    }
    
    private void showMessage( final String errorMessage )
    {
        if ( errorMessage == null || !fMessageAllowed )
        {
            fTip.hide();
            return;
        }
        
        fTipContent.setText( errorMessage );

        
        // Starts at the field's right edge, 4 pixels below its top, in field coordinates.
        final Point location = new Point( fField.getWidth(), 4 );
        final Window parent = SwingUtilities.windowForComponent( fField );
        if ( parent != null )
        {
            final Point maxX = new Point( parent.getWidth(), 0 );
            // The window's right edge, converted to field coordinates, is the limit the tip must
            // fit inside.
            final Point convertedMaxX = SwingUtilities.convertPoint( parent, maxX, fField );
            
            // Steps 2 pixels at a time. Example: field width 200, tip width 150, window edge at
            // 300 gives 350 > 300, so x falls to 150 after 25 steps, where 150 + 150 is no longer
            // above 300. Stops at x = 0 even if the tip still doesn't fit.
            while ( location.getX() > 0 && fTip.getPreferredSize().getWidth() + location.getX() > convertedMaxX.getX() )
            {
                // Shift the tip left until it fits inside the window.
                location.setLocation( location.getX() - 2, location.getY() );
            }
        }
        
        // With no window the tip is shown at the unadjusted right edge.
        fTip.show( fField, (int) location.getX(), (int) location.getY() );
    }
}

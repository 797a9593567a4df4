/*
 * Shows, moves and hides a popup tip below or above a formatted text field. update asks the
 * field's tip provider for content and closes the tip unless content exists, the field's window or
 * the tip has focus, and the field is visible in its viewport. Otherwise it builds or reuses a
 * TooltipWindow anchored at the content token's centre, or at the text's preferred width. A
 * repeating focus timer closes the tip once neither window has focus. computeScreenAnchorPoint
 * sets fAbove, which update then reads to decide whether the window must be rebuilt.
 */
package com.mathworks.project.impl.textfield;

import com.mathworks.project.impl.TooltipWindow;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class FormatTip
{
    /**
     * Null while no tip is shown; close resets every state field, so the next update starts
     * afresh.
     */
    private TooltipWindow fToolTip;
    private Window fParentWindow;
    private FormatTipContent fContent;
    private Timer fFocusTimer;
    /**
     * Set as a side effect of computeScreenAnchorPoint; true when the tip goes above the field.
     */
    private boolean fAbove;
    
    public static final Color BACKGROUND = 
        PlatformInfo.isMacintosh() ? new Color(0xf3,0xf3,0xf3) : new Color(0xddEAf8);
    public static final Color BORDER = 
        PlatformInfo.isMacintosh() ? new Color(0x828282) : new Color(0x145594);
    
    /**
     * Disposes the window and stops the focus timer when they exist; with nothing open it only
     * sets the fields to null again.
     */
    public void close()
    {
        if (fToolTip != null)
        {
            fToolTip.dispose(); fToolTip = null;
        }
        fContent = null;
        if (fFocusTimer != null)
        {
            fFocusTimer.stop(); fFocusTimer = null;
        }
        fParentWindow = null;
    }
    
    /**
     * True when the window is a TooltipWindow, the type of window this class shows.
     */
    public static boolean isInstance(Window w)
    {
        return w instanceof TooltipWindow;
    }
    
    public void update(FormattedTextField field)
    {
        // Recorded before the focus check below, which reads it.
        fParentWindow = SwingUtilities.windowForComponent(field.getComponent());
        FormatTipContent content = field.getTipProvider().getTipComponent(field);
        if (content != null && focusedWindowIsRelevant() && isShowing(field.getComponent()))
        {
            int anchor;
            if (content.getToken() != null)
            {
                Rectangle rect = field.getTokenRect(content.getToken());
                // The anchor x is the horizontal centre of the token's box, e.g. a box at x 40
                // with width 30 gives 55.
                anchor = (int) (rect.getX() + rect.getWidth() / 2.0d);
            }
            else
            {
                anchor = (int) field.getTextComponent().getPreferredSize().getWidth();
            }
            
            // A new window or new content is set up only when no tip is shown or the content's
            // component has changed; otherwise only the position is updated.
            if (fToolTip == null || !fContent.getComponent().equals(content.getComponent()))
            {   
                // Computed before the check below because it sets fAbove, which that check reads.
                Point point = computeScreenAnchorPoint(field.getComponent(), anchor, content.getComponent().getPreferredSize());
                // The above or below side is passed to the TooltipWindow when it is built, so a
                // change of side replaces the window.
                if (fToolTip == null || fToolTip.isAbove() != fAbove)
                {
                    if (fToolTip != null)
                    {   
                        fToolTip.removeAll(); fToolTip.close();
                    }
                    fToolTip = new TooltipWindow(SwingUtilities.windowForComponent(field.getComponent()),
                                                 field.getComponent(), fAbove, false, true, 0, BACKGROUND, BORDER);
                }
                fToolTip.update(content.getComponent(), (int) point.getX(), (int) point.getY());
                // Shown non-focusable so becoming visible does not take focus from the field.
                // Focusability is granted afterwards, on Linux after a 200 ms delay.
                fToolTip.setFocusableWindowState(false);
                fToolTip.setVisible(true);
                if (PlatformInfo.isLinux())
                {
                    Timer t = new Timer(200, new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Reads the field when the timer fires, since close may have cleared
                            // it by then.
                            TooltipWindow window = fToolTip;
                            if (window != null)
                                window.setFocusableWindowState(true);
                        }
                    });
                    t.setRepeats(false); t.start();
                }
                else
                {
                    fToolTip.setFocusableWindowState(true);
                }
                
                // Starts only when no focus timer is running, so repeated updates reuse one timer.
                startFocusTimer();
                fContent = content;
            }
            else
            {   
                Point point = computeScreenAnchorPoint(field.getComponent(), anchor, content.getComponent().getPreferredSize());
                // Moves the window only when the anchor has changed.
                if (!point.equals(fToolTip.getScreenAnchorPoint()))
                    fToolTip.setSizeAndLocation((int) point.getX(), (int) point.getY());
            }
        }
        else
        {
            close();
        }
    }

    /**
     * True when the component is showing and its bottom-left corner lies within the visible rect
     * of the nearest JViewport ancestor. If that viewport shows its whole view it cannot clip, so
     * the next viewport up is checked instead; having no viewport counts as visible.
     */
    private static boolean isShowing(Component component)
    {
        if (!component.isShowing())
            return false;
        
        JViewport viewport = (JViewport) TreeUtils.findAncestorComponent(component, JViewport.class);
        if (viewport == null)
        {
            return true;
        }
        else if (viewport.getViewRect().contains(new Rectangle(viewport.getViewSize())))
        {
            // Possible nested viewport
            viewport = (JViewport) TreeUtils.findAncestorComponent(viewport.getParent(), JViewport.class);
            if (viewport == null)
                return true;
        }
        
        Point location = component.getLocation();
        Point converted = SwingUtilities.convertPoint(component.getParent(), location, viewport.getView());
        // Moves from the top-left to the bottom-left corner, the edge a tip below attaches to.
        converted.y += component.getHeight();
        
        return viewport.getViewRect().contains(converted);
    }

    /**
     * && binds tighter than ||, so each side checks its own window for null before asking about
     * focus.
     */
    private boolean focusedWindowIsRelevant()
    {
        return fParentWindow != null && fParentWindow.isFocused() || 
            fToolTip != null && fToolTip.isFocused();
    }
    
    /**
     * Polls every 20 ms and closes the tip once neither window is focused; close also stops and
     * clears this timer.
     */
    private void startFocusTimer()
    {
        if (fFocusTimer == null)
        {
            fFocusTimer = new Timer(20, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!focusedWindowIsRelevant())
                        close();
                }
            });
            fFocusTimer.setRepeats(true);
            fFocusTimer.start();
        }
    }
    
    /*
     * Compute anchor below the widget, at given x co-ordinate,
     * or above it if the tip would not fit on the screen.
     */
    private Point computeScreenAnchorPoint(Component component, int x, Dimension tipSize)
    {
        Point location = new Point(x, component.getHeight());
        SwingUtilities.convertPointToScreen(location, component);
        // Goes above when the tip's bottom plus a 5-pixel margin reaches the screen height, e.g.
        // anchor y 1000, tip height 80 and screen 1080 give 1085 >= 1080, so above.
        fAbove = location.getY() + tipSize.getHeight() + 5 >= Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        if (fAbove)
        {
            // When above, the anchor is the field's top edge instead of its bottom.
            location = new Point(x, 0);
            SwingUtilities.convertPointToScreen(location, component);
        }
        return location;
     }
}

/*
 * Stand-in for the maker's library: watches all mouse events of the application (an AWTEventListener)
 * on behalf of a source component and a tip that belongs to it. Resting the pointer in the source for
 * the delay shows the tip (movedInsideSource); leaving both the source and the tip starts a hide timer
 * that ends in hideTip(); clicks and wheel turns over the tip are handed to the subclass.
 */
package com.mathworks.widgets.tooltip;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Timer;
import javax.swing.ToolTipManager;

public abstract class ToolTipAndComponentAWTListener implements AWTEventListener {

    private static final int HIDE_DELAY = 500;
    private static final long EVENT_MASK =
            AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK;

    private final Component fSource;
    private final Timer fShowTimer;
    private final Timer fHideTimer;
    private final Timer fDismissTimer;
    private MouseEvent fPendingEvent;
    private boolean fPersistentInsideSource;

    public ToolTipAndComponentAWTListener(Component source, int delayMillis) {
        fSource = source;
        fShowTimer = new Timer(delayMillis, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (fPendingEvent != null && fSource.isShowing()) {
                    final MouseEvent event = fPendingEvent;
                    fPendingEvent = null;
                    movedInsideSource(event);
                    if (!fPersistentInsideSource && isTipShowing()) {
                        fDismissTimer.restart();
                    }
                }
            }
        });
        fShowTimer.setRepeats(false);
        fHideTimer = new Timer(HIDE_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideTip();
            }
        });
        fHideTimer.setRepeats(false);
        fDismissTimer = new Timer(ToolTipManager.sharedInstance().getDismissDelay(), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideTip();
            }
        });
        fDismissTimer.setRepeats(false);
        Toolkit.getDefaultToolkit().addAWTEventListener(this, EVENT_MASK);
    }

    public void eventDispatched(AWTEvent event) {
        if (!(event instanceof MouseEvent)) {
            return;
        }
        final MouseEvent mouseEvent = (MouseEvent) event;
        final Point screenPoint = mouseEvent.getLocationOnScreen();

        if (isTipShowing() && doesTipContainScreenCoordinates(screenPoint)) {
            stopHideTimer();
            fDismissTimer.stop();
            if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED) {
                mouseClickedInsideTip(mouseEvent);
            } else if (mouseEvent instanceof MouseWheelEvent) {
                mouseWheeledInsideTip((MouseWheelEvent) mouseEvent);
            }
            return;
        }

        final boolean insideSource = mouseEvent.getSource() == fSource && fSource.isShowing()
                && mouseEvent.getID() != MouseEvent.MOUSE_EXITED && fSource.contains(mouseEvent.getPoint());
        if (insideSource) {
            switch (mouseEvent.getID()) {
                case MouseEvent.MOUSE_ENTERED:
                case MouseEvent.MOUSE_MOVED:
                    if (isTipShowing()) {
                        movedInsideSource(mouseEvent);
                    } else {
                        fPendingEvent = mouseEvent;
                        fShowTimer.restart();
                    }
                    break;
                case MouseEvent.MOUSE_PRESSED:
                    fPendingEvent = null;
                    fShowTimer.stop();
                    if (!fPersistentInsideSource && isTipShowing()) {
                        hideTip();
                    }
                    break;
                default:
                    break;
            }
        } else if (mouseEvent.getSource() == fSource || fPendingEvent != null || isTipShowing()) {
            fPendingEvent = null;
            fShowTimer.stop();
            if (shouldStartHideTimer() && !fHideTimer.isRunning()) {
                fHideTimer.start();
            }
        }
    }

    /** Stops watching; a showing tip is hidden. */
    public void uninstall() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        fShowTimer.stop();
        fHideTimer.stop();
        fDismissTimer.stop();
        fPendingEvent = null;
        if (isTipShowing()) {
            hideTip();
        }
    }

    /** True keeps the tip up as long as the pointer stays in the source; false dismisses it after the usual tooltip time or a press. */
    protected void setPersistentInsideSource(boolean persistent) {
        fPersistentInsideSource = persistent;
    }

    protected void stopHideTimer() {
        fHideTimer.stop();
    }

    protected abstract void hideTip();

    protected abstract void movedInsideSource(MouseEvent event);

    protected abstract boolean isTipShowing();

    protected abstract boolean shouldStartHideTimer();

    protected abstract boolean doesTipContainScreenCoordinates(Point screenPoint);

    protected abstract void mouseClickedInsideTip(MouseEvent event);

    protected abstract void mouseWheeledInsideTip(MouseWheelEvent event);
}

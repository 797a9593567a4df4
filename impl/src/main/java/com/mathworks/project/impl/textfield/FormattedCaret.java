/*
 * Blink state for a formatted field's caret. A repeating 500 ms Swing timer, started on
 * construction, flips the on flag and notifies change listeners each time. dispose stops the
 * timer; the listeners stay registered.
 */
package com.mathworks.project.impl.textfield;

import com.mathworks.util.MulticastChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class FormattedCaret
{
    private final Timer fTimer;
    private final MulticastChangeListener fListeners = new MulticastChangeListener();
    private boolean fCaretOn; 
    
    public FormattedCaret()
    {
        fTimer = new Timer(500, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fCaretOn = !fCaretOn;
                // Each flip notifies the listeners with this caret as the source.
                fListeners.stateChanged(new ChangeEvent(FormattedCaret.this));
            }
        });
        fTimer.setRepeats(true);
        fTimer.start();
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        fListeners.addChangeListener(listener);
    }
    
    public void removeChangeListener(ChangeListener listener)
    {
        fListeners.removeChangeListener(listener);
    }
    
    public void dispose()
    {
        fTimer.stop();
    }
    
    public boolean isOn()
    {
        return fCaretOn;
    }
    
    /**
     * Sets the flag without notifying listeners or restarting the timer, so the next tick can hide
     * the caret at any point within 500 ms.
     */
    public void turnOn()
    {
        fCaretOn = true;
    }
}

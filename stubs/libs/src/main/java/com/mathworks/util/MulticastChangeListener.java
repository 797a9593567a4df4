/* Stand-in for the maker's utility library (com.mathworks.util): a change listener that passes each event on to its listeners. */
package com.mathworks.util;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MulticastChangeListener implements ChangeListener {
    private final CopyOnWriteArrayList<ChangeListener> fListeners = new CopyOnWriteArrayList<ChangeListener>();

    public void addChangeListener(ChangeListener listener) {
        fListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        fListeners.remove(listener);
    }

    public void stateChanged(ChangeEvent event) {
        for (ChangeListener listener : fListeners) {
            listener.stateChanged(event);
        }
    }
}

package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ValidationMessage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An abstract base class for widgets used on the project properties dialog.
 * Concrete implementations should only have to worry about setting and getting
 * the data appropriately - change notification is handled here.
 *
 */
public abstract class AbstractParamWidget<T> implements ParamWidget<T> {

    private final List<ChangeListener> fListeners = new ArrayList<ChangeListener>();

    protected AbstractParamWidget() {
    }

    public void addChangeListener(ChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        fListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        // Removes only the first matching entry.
        fListeners.remove(listener);
    }

    /**
     * @see com.mathworks.project.api.ParamWidget#dispose()
     */
    public void dispose() {
        // After this, no registered listener is notified by fireListeners.
        fListeners.clear();
    }


    public boolean isExternalLabelRequired() {
        //default value, override with return false in an implementation subclass if you don't want a label in the settings dialog.
        return true;
    }


    /**
     * The default shows nothing and returns false to report that the message was not shown.
     */
    public boolean showValidationMessage(ValidationMessage message) {
        //just a convenience method.
        return false;
    }

    @Override
    public void clearValidationMessage() {
    }

    /**
     * Fires all registered listeners to notify them that the state of this
     * widget has been changed.
     */
    protected void fireListeners() {
        // Iterates over a copy, so a listener that adds or removes listeners during notification
        // cannot cause a ConcurrentModificationException.
        for (ChangeListener listener : new ArrayList<ChangeListener>(fListeners)) {
            // Each listener gets its own event, with this widget as the source.
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    protected ItemListener createItemListener() {
        return new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                fireListeners();
            }
        };
    }
    
    protected DocumentListener createDocumentListener() {
        // All three document event kinds fire, including attribute-only changes.
        return new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                fireListeners();
            }

            public void removeUpdate(DocumentEvent e) {
                fireListeners();
            }

            public void changedUpdate(DocumentEvent e) {
                fireListeners();
            }
        };
    }

}

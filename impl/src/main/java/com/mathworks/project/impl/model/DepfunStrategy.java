/*
 * Keeps the DepfunAction passed at construction and builds the property change listener once
 * through the subclass factory method, caching it so that every later request returns the same
 * instance.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.plugin.DepfunAction;

import java.beans.PropertyChangeListener;

/**
 * Subclasses create the property change listener and may use the file set instance set through
 * setFileSetInstance.
 */
public abstract class DepfunStrategy {

    /**
     * Filled by the first getPropertyChangeListener call.
     */
    private PropertyChangeListener fPropertyChangeListener;
    /**
     * Null until setFileSetInstance is called.
     */
    protected FileSetInstance fFileSetInstance;
    private DepfunAction fDepfunAction;

    
    public DepfunStrategy(DepfunAction depfunAction) {
        fDepfunAction = depfunAction;
    }
    
    public void setFileSetInstance(FileSetInstance fileSetInstance) {
        fFileSetInstance = fileSetInstance;
    }
    
    public abstract PropertyChangeListener createPropertyChangeListener();
    
    public PropertyChangeListener getPropertyChangeListener() {
        // If createPropertyChangeListener returns null, nothing is cached and the next call asks
        // the factory again.
        if (fPropertyChangeListener == null) {
            fPropertyChangeListener = createPropertyChangeListener();
        }
        return fPropertyChangeListener;
    }
    
    protected DepfunAction getDepfunAction() {
        return fDepfunAction;
    }
    
}

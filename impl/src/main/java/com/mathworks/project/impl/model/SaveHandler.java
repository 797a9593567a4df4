/*
 * Declares save and save-as operations, each returning a boolean result.
 */
package com.mathworks.project.impl.model;

public interface SaveHandler {
    public boolean saveOperation();
    
    public boolean saveAsOperation();
}

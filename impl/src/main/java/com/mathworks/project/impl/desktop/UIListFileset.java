package com.mathworks.project.impl.desktop;

/**
 * Lets a file list switch its UI delegate between the empty and non-empty states.
 */
public interface UIListFileset
{
    /**
     * Sets the class delegate to the UI List for an empty list of files
     */
    public void setUIForEmptyList();
    
    /**
     * Sets the class delegate to the UI List for a non-empty list of files
     */
    public void setUIForNonEmptyList();
}

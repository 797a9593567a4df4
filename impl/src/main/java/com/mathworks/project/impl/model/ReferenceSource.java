package com.mathworks.project.impl.model;

/**
 *  This is implemented by objects that have access to a set of reference keys.
 */
public interface ReferenceSource {

    /**
     * Returns true when referenceKey is among the keys this object can reach.
     */
    public boolean hasReference(String referenceKey);
}

package com.mathworks.project.impl.model;

import java.util.Set;

/**
 * Implemented by model objects whose use requires the named licenses.
 */
public interface LicensedObject {
    /**
     * Return a set of license names on which this object depends.
     */
    public Set<String> getLicenseNames();
}

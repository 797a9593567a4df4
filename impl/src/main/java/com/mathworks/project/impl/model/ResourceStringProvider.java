package com.mathworks.project.impl.model;

/**
 *  This is implemented by objects that resolve resource strings by key.
 */
public interface ResourceStringProvider {

    /**
     * Get the resolved value associated with the given key.
     * 
     * @param key String for which the resource value is requested.
     * @return the value for the given key.
     */
    public String getResource(String key);

}

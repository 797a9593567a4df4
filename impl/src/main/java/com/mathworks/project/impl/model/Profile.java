package com.mathworks.project.impl.model;

/**
 * Immutable pairing of a profile key with the attribute that decides whether the profile is
 * selected.
 */
public final class Profile {

    private final String fKey;
    private final DynamicTargetAttribute fSelected;
    
    public Profile(String key, DynamicTargetAttribute selected) {
        fKey = key;
        fSelected = selected;
    }
    
    /**
     * @return the key of the profile.
     */
    public String getKey() {
        return fKey;
    }
    
    /**
     * @return the "selected" attribute of this profile.
     */
    public DynamicTargetAttribute getSelectedAttribute() {
        return fSelected;
    }

    /**
     * Returns the key, so a profile shown as text appears as its key.
     */
    @Override
    public String toString() { return fKey; }
}

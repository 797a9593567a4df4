package com.mathworks.project.impl.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In profiles, values for params are saved.  A param can only be edited
 * for the profile that is currently active.
 * 
 * This class listens to changes of the configuration, records the values
 * of profile-supported params for the active profile and swaps the stored
 * values back into the configuration when the selected profile changes.
 */
public final class ProfileManager {

    // key=profile name, value=Map<paramName, value>
    private final Map<String, Map<String, Object>> fProfiles;
    /**
     * Maps each profile key to the param keys it stores. Filled only in the constructor and never
     * changed afterwards, so it is read without holding fLock.
     */
    private final Map<String, Set<String>> fProfileParams;
    private final Configuration fConfiguration;
    private final Object fLock;
    private final AtomicInteger fSwapIndex;
    
    public ProfileManager(Configuration config) {
        fConfiguration = config;
        fLock = new Object();
        fSwapIndex = new AtomicInteger();
        
        fProfiles = new HashMap<String, Map<String, Object>>();
        
        // Sort out which params live in which profiles
        fProfileParams = new HashMap<String, Set<String>>();
        // A param's own profile keys take precedence over its param set's keys. Example: the set
        // lists {A, B} and the param lists {C}, so the param is stored only in C. A param with
        // neither is skipped.
        for (ParamSet paramSet : config.getTarget().getParamSets()) {
            boolean paramSetHasProfiles = !paramSet.getProfileKeys().isEmpty();
            for (Param param : paramSet.getParams()) {
                if (!paramSetHasProfiles && param.getProfileKeys().isEmpty()) continue;

                Set<String> profileKeys = param.getProfileKeys();
                if (profileKeys.isEmpty()) profileKeys = paramSet.getProfileKeys();
                
                for (String profileKey : profileKeys) {
                    Set<String> profileParams = fProfileParams.get(profileKey);
                    if (profileParams == null) {
                        profileParams = new HashSet<String>();
                        fProfileParams.put(profileKey, profileParams);
                    }
                    profileParams.add(param.getKey());
                }
            }
        }
        
        // Initialize the profiles map with an empty value map for each profile
        for (Profile p : config.getTarget().getProfiles()) {
            // Only profiles listed on the target get a value map. A key named on a param but
            // absent from the target appears only in fProfileParams. A profile that no param
            // names stores no params.
            fProfiles.put(p.getKey(), new HashMap<String, Object>());
            if (!fProfileParams.containsKey(p.getKey())) fProfileParams.put(p.getKey(), new HashSet<String>());
        }
        
        // With no profiles the listener is never added, so configuration changes are not recorded
        // anywhere.
        if (!fProfiles.isEmpty()) {
            // Listen for changes to the configuration.
            fConfiguration.addPropertyChangeListener(
                    new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) { update(evt); }
                    });
        }
    }

    public void loadingFinished() {
        // Swap in the current profile.
        Profile currentProfile = fConfiguration.getActiveProfile();
        if (currentProfile != null) {
            swapInProfile(currentProfile);
        }
    }
    
    private void update(final PropertyChangeEvent evt) {
        Param param = fConfiguration.getTarget().getParam(evt.getPropertyName());
        Profile profile = fConfiguration.getActiveProfile();
        // hasProfileSupport needs a non-null active profile whose key has an entry in
        // fProfileParams.
        if ((param != null) && hasProfileSupport(profile, param)) {
            // Explicitly set values are recorded for the active profile;
            // values that are no longer explicitly set are dropped from it.
            if (fConfiguration.isParamExplicitlySet(param.getKey())) {
                synchronized (fLock) {
                    fProfiles.get(profile.getKey()).put(param.getKey(), evt.getNewValue());
                }

            } else {
                synchronized (fLock) {
                    fProfiles.get(profile.getKey()).remove(param.getKey());
                }
            }
            
        } else if (evt.getPropertyName().equals("__selected_profile")) {
            // The new value of the "__selected_profile" property must be a Profile.
            swapInProfile((Profile)evt.getNewValue());
        }
    }
    
    /**
     * Swap in all values for the given profile.
     */
    public void swapInProfile(Profile profile) {
        // The index is bumped on entry and checked at the end. With assertions enabled, another
        // swap started while this one is setting values trips the assert.
        int theSwapIndex = fSwapIndex.incrementAndGet();
        Map<String, Object> profileValues;
        synchronized (fLock) {
            profileValues = fProfiles.get(profile.getKey());
        }
        for (String paramKey : fProfileParams.get(profile.getKey())) {
            Object value = null;
            boolean contains;
            // containsKey is checked before get so that a stored null is set as null, while a
            // missing entry falls back to the default.
            synchronized (fLock) {
                contains = profileValues.containsKey(paramKey);
                if (contains) value = profileValues.get(paramKey);
            }
            if (!contains) {
                // No profile value -- use the default
                fConfiguration.setParamAsObject(paramKey, fConfiguration.getParamDefaultValue(paramKey));
            } else {
                fConfiguration.setParamAsObject(paramKey, value);
            }
        }
        assert fSwapIndex.intValue() == theSwapIndex;
    }

    /**
     * Does the given parameter have any project profile support ?
     */
    public boolean hasAnyProfileSupport(Param param) {
        for (Set<String> profileParams : fProfileParams.values()) {
            if (profileParams.contains(param.getKey())) return true;
        }
        return false;
    }
    
    /**
     * Does the given parameter have project profile support in the given profile ?
     */
    public boolean hasProfileSupport(Profile profile, Param param) {
        // Needs a profile key that has an entry in fProfileParams.
        return fProfileParams.get(profile.getKey()).contains(param.getKey()); 
    }
    
    /**
     * Does the given parameter have an entry in the profile map.
     */
    public boolean hasProfileValue(Profile profile, Param param) {
        synchronized (fLock) {
            return hasProfileSupport(profile, param) && fProfiles.get(profile.getKey()).containsKey(param.getKey());
        }
    }
    
    /**
     * Returns null both for a missing entry and for a stored null. Use hasProfileValue to tell
     * them apart.
     */
    public Object getProfileValue(Profile profile, Param param) {
        if (!hasProfileSupport(profile, param)) {
            throw new IllegalArgumentException("The param " + param.getKey() +
                                               " does not have profile support");
        }
        synchronized (fLock) {
            return fProfiles.get(profile.getKey()).get(param.getKey());
        }
        
    }
    
    /**
     * Update the profile value.  The value is only stored if it differs from
     * the param's default value.
     */
    public void setProfileValue(Profile profile, Param param, Object newValue) {
        if (!hasProfileSupport(profile, param)) {
            throw new IllegalArgumentException("The param " + param.getKey() +
                                               " does not have profile support");
        }

        Object defaultValue = fConfiguration.getParamDefaultValue(param.getKey());
        // Both null: nothing is stored. A null new value with a non-null default is stored.
        // Example: default 5 and new value 5 stores nothing and removes any earlier entry.
        if (((defaultValue != null) || (newValue != null)) &&
            ((newValue == null) || !newValue.equals(defaultValue)))
        {
            synchronized (fLock) {
                fProfiles.get(profile.getKey()).put(param.getKey(), newValue);
            }
        } else {
            synchronized (fLock) {
                fProfiles.get(profile.getKey()).remove(param.getKey());
            }
        }
    }
}

package com.mathworks.project.impl.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Profile Manager which diffs profile values and acts as the owner of the
 * backing profile data structure.
 */
public final class DefaultProfileManager implements ProfileManager {
    /**
     * Maps profile key to param key to stored value. A missing entry means the param takes its
     * default for that profile.
     */
    private final Map<String,Map<String,Object>> fProfiles;
    /**
     * Maps profile key to the keys of params that profile covers.
     */
    private final Map<String,Set<String>> fProfileParams;
    private final Configuration fConfiguration;
    private final Object fLock;
    /**
     * Incremented once per swap; only the assertion in swapInProfile reads it.
     */
    private final AtomicInteger fSwapIndex;

    public DefaultProfileManager(final Configuration config) {
        fConfiguration = config;
        fLock = new Object();
        fSwapIndex = new AtomicInteger();

        fProfiles = new HashMap<>();
        fProfileParams = new HashMap<>();

        for (final ParamSet paramSet : config.getTarget().getParamSets()) {
            final boolean paramSetHasProfileKeys = !paramSet.getProfileKeys().isEmpty();
            for (final Param param : paramSet.getParams()) {
                // A param is covered if it or its param set names profile keys. The param's own
                // keys replace the set's keys entirely: with set keys {A,B} and param keys {C},
                // the param belongs to C only.
                if (paramSetHasProfileKeys || !param.getProfileKeys().isEmpty()) {
                    // Get the param keys
                    Set<String> profileKeys = param.getProfileKeys();
                    if (profileKeys.isEmpty()) {
                        profileKeys = paramSet.getProfileKeys();
                    }
                    for (final String key : profileKeys) {
                        Set<String> paramsForProfile = fProfileParams.get(key);
                        if (paramsForProfile == null) {
                            paramsForProfile = new HashSet<>();
                            fProfileParams.put(key, paramsForProfile);
                        }
                        paramsForProfile.add(param.getKey());
                    }
                }
            }
        }

        // Create a map for each valid profile
        for (final Profile profile : config.getTarget().getProfiles()) {
            // Stores exist only for declared profiles. A key named only by params gets no store,
            // and update or swap for it would fail.
            fProfiles.put(profile.getKey(), new HashMap<>());
        }

        // Only listen if profiles are supported
        if (!fProfiles.isEmpty()) {
            this.fConfiguration.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent event) {
                    DefaultProfileManager.this.update(event);
                }
            });
        }
    }

    @Override
    public void loadingFinished() {
        final Profile p = fConfiguration.getActiveProfile();
        // Nothing is swapped in when there is no active profile.
        if (p != null) {
            swapInProfile(p);
        }
    }

    private void update(final PropertyChangeEvent event) {
        final String paramName = event.getPropertyName();
        final Param param = fConfiguration.getTarget().getParam(paramName);
        final Profile activeProfile = fConfiguration.getActiveProfile();

        // A profiled param needs a non-null active profile, since hasProfileSupport dereferences
        // it.
        if (param != null && hasProfileSupport(activeProfile, param)) {
            if (fConfiguration.isParamExplicitlySet(param.getKey())) {
                // Profile param has been explicitly set, so store it in the active profile
                synchronized (fLock) {
                    fProfiles.get(activeProfile.getKey()).put(param.getKey(), event.getNewValue());
                }
            } else {
                synchronized (fLock) {
                    fProfiles.get(activeProfile.getKey()).remove(param.getKey());
                }
            }
        } else if (event.getPropertyName().equals("__selected_profile")) {
            // The new value of this property must be a Profile.
            swapInProfile((Profile)event.getNewValue());
        }
    }

    /*
     * Ensure that all the params supported by the profile have their stored
     * state (default value or stored value) from that profile. The synchronized
     * blocks only cover use of the backing data structure; setting the param
     * values on the configuration happens outside the lock.
     */
    @Override
    public void swapInProfile(final Profile profile) {
        // If another swap starts before this one ends, for example from a listener reacting to
        // setParamAsObject, the counter moves and the assertion below fails.
        final int index = fSwapIndex.incrementAndGet();
        final Map<String,Object> profileData;
        synchronized (fLock) {
            profileData = fProfiles.get(profile.getKey());
        }

        // The profile must cover at least one param, otherwise get returns null and the loop
        // throws.
        for (final String key : fProfileParams.get(profile.getKey())) {
            final Object value;
            final boolean containsKey;
            synchronized (fLock) {
                // A stored null is distinct from an absent key; only absence falls back to the
                // default.
                containsKey = profileData.containsKey(key);
                if (containsKey) {
                    value = profileData.get(key);
                } else {
                    value = null;
                }
            }
            if (!containsKey) {
                fConfiguration.setParamAsObject(key, fConfiguration.getParamDefaultValue(key));
            } else {
                fConfiguration.setParamAsObject(key, value);
            }
        }
        assert fSwapIndex.intValue() == index;
    }

    @Override
    public boolean hasAnyProfileSupport(final Param param) {
        for (final Set<String> paramKeys : fProfileParams.values()) {
            if (paramKeys.contains(param.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasProfileSupport(final Profile profile, final Param param) {
        // Throws NullPointerException for a profile that covers no params, because get returns
        // null.
        return fProfileParams.get(profile.getKey()).contains(param.getKey());
    }

    @Override
    public boolean hasProfileValue(final Profile profile, final Param param) {
        boolean hasValue;
        synchronized (fLock) {
            hasValue = hasProfileSupport(profile, param) &&
                       fProfiles.get(profile.getKey()).containsKey(param.getKey());
        }
        return hasValue;
    }

    @Override
    public Object getProfileValue(final Profile profile, final Param param) {
        // Checked before taking the lock, so unsupported params fail without touching stored data.
        if (!hasProfileSupport(profile, param)) {
            throw new IllegalArgumentException("The param " + param.getKey() + " does not have profile support");
        }
        final Object value;
        synchronized (fLock) {
            value = fProfiles.get(profile.getKey()).get(param.getKey());
        }
        return value;
    }

    @Override
    public void setProfileValue(final Profile profile, final Param param, final Object value) {
        if (!hasProfileSupport(profile, param)) {
            throw new IllegalArgumentException("The param " + param.getKey() + " does not have profile support");
        }

        final Object defaultValue = fConfiguration.getParamDefaultValue(param.getKey());

        // Do not store null if it is also the default value. A profile need not
        // store the default value if it is set.
        if (defaultValue != null || value != null) {
            // A value equal to the default is not stored and any existing entry is removed.
            // For example, with default 5 and stored 7, setting 5 removes 7.
            if (!Objects.equals(value, defaultValue)) {
                synchronized (fLock) {
                    fProfiles.get(profile.getKey()).put(param.getKey(), value);
                }
                return;
            }
        }
        synchronized (fLock) {
            fProfiles.get(profile.getKey()).remove(param.getKey());
        }
    }
}

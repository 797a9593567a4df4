/*
 * Describes one group of parameters: its key, display name, description, icon, panel class names,
 * visibility and help attributes, an ordered parameter list, and per-parameter category, subset
 * and string-group maps plus a set of profile keys. All fields are final and each constructor
 * copies the incoming collections, so later changes to the caller's lists, maps or sets do not
 * reach the instance. getParams and getProfileKeys hand out fresh copies, while getSubsets builds
 * a new subset-to-parameters map from the stored parameter-to-subset map on every call.
 */
package com.mathworks.project.impl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

public final class ParamSet {

    private final String fName;
    private final String fKey;
    private final String fDescription;
    private final Icon fIcon;
    private final String fPanelClassName;
    private final String fPanelBuilderClassName;
    private final DynamicTargetAttribute fHelpTopicKey;
    private final DynamicTargetAttribute fVisible;
    private final List<Param> fParameters;
    private final Map<Param, String> fSubsets;
    private final Map<Param, String> fCategorization;
    private final Map<Param, Set<Param>> fStringGroups;
    private final Set<String> fProfileKeys;

    public ParamSet(final String key,
                    final String name,
                    final String description,
                    final Icon icon,
                    final DynamicTargetAttribute visible,
                    final String panelClassName,
                    final String panelBuilderClassName,
                    final DynamicTargetAttribute helpTopicKey,
                    final List<Param> parameters,
                    final Map<Param, String> categorization,
                    final Map<Param, String> subsets,
                    final Map<Param, Set<Param>> stringGroups,
                    final Set<String> profileKeys) {
        fKey = key;
        fName = name;
        fDescription = description;
        fIcon = icon;
        fVisible = visible;
        fPanelClassName = panelClassName;
        fPanelBuilderClassName = panelBuilderClassName;
        fHelpTopicKey = helpTopicKey;
        // Copying into a new Vector keeps the caller's order; a null parameters argument throws a
        // NullPointerException here, as do the other collection copies below.
        fParameters = new Vector<>(parameters);
        // LinkedHashMap keeps the caller's insertion order, which getSubsets depends on to order
        // subset names and the parameters inside each subset.
        fCategorization = new LinkedHashMap<>(categorization);
        fSubsets = new LinkedHashMap<>(subsets);
        // Plain HashMap is enough because string groups are only looked up by parameter, never
        // iterated in order.
        fStringGroups = new HashMap<>(stringGroups);
        fProfileKeys = new HashSet<>(profileKeys);
    }

    /**
     * Create a paramset for a paramset with a subset of parameters.
     * The param set is derived from an existing paramset.
     */
    public ParamSet(final ParamSet sourceParamSet,
                    final List<Param> effectiveParams) {
        // For a source key "build" the derived key becomes "__derived_build"; display, panel and
        // help fields are left empty or null.
        fKey = "__derived_" + sourceParamSet.getKey();
        fName = "";
        fDescription = "";
        fIcon = null;
        fVisible = null;
        fPanelClassName = null;
        fPanelBuilderClassName = null;
        fHelpTopicKey = null;
        // Only the parameter list is replaced, so the copied maps may still hold entries for
        // source parameters that are not in effectiveParams.
        fParameters = new Vector<>(effectiveParams);
        fCategorization = new LinkedHashMap<>(sourceParamSet.fCategorization);
        fSubsets = new LinkedHashMap<>(sourceParamSet.fSubsets);
        fStringGroups = new HashMap<>(sourceParamSet.fStringGroups);
        fProfileKeys = new HashSet<>(sourceParamSet.getProfileKeys());
    }

    /**
     * Create an empty ParamSet of a given key
     */
    public ParamSet(final String key) {
        fKey = key;
        fName = "";
        fDescription = "";
        fIcon = null;
        fVisible = null;
        fPanelClassName = null;
        fPanelBuilderClassName = null;
        fHelpTopicKey = null;
        fParameters = new Vector<>();
        fCategorization = new LinkedHashMap<>();
        fSubsets = new LinkedHashMap<>();
        fStringGroups = new HashMap<>();
        fProfileKeys = new HashSet<>();
    }

    public Set<String> getProfileKeys() {
        // Returns a copy so callers cannot add or remove profile keys on this set.
        return new HashSet<>(fProfileKeys);
    }

    public String getPanelClassName() {
        return fPanelClassName;
    }

    public String getPanelBuilderClassName() {
        return fPanelBuilderClassName;
    }

    public String getDescription() {
        return fDescription;
    }

    public Icon getIcon() {
        return fIcon;
    }

    public DynamicTargetAttribute getHelpTopicKey() {
        return fHelpTopicKey;
    }

    public String getName() {
        return fName;
    }

    public String getKey() {
        return fKey;
    }

    public DynamicTargetAttribute getVisibleAttribute() {
        return fVisible;
    }

    public List<Param> getParams() {
        // Returns a copy, so reordering or editing the result leaves this set's parameters
        // unchanged.
        return new Vector<>(fParameters);
    }

    public String getCategoryName(final Param p) {
        // Returns null when the parameter has no category entry.
        return fCategorization.get(p);
    }

    /**
     * Get the string group the given parameter belongs to, or null if it has none.
     */
    public Set<Param> getStringGroup(final Param p) {
        // The set held in the map is returned as is, not copied as getParams does.
        return fStringGroups.get(p);
    }

    public Map<String, List<Param>> getSubsets() {
        // Returns null instead of an empty map when no parameter has a subset, so callers must
        // check for null.
        if (fSubsets.isEmpty()) {
            return null;
        }

        // reverse map of param->subset to subset->param
        final Map<String, List<Param>> subsets = new LinkedHashMap<>();
        // For entries a→"X", b→"Y", c→"X" the result is {"X": [a, c], "Y": [b]}, with subsets
        // ordered by first appearance.
        for (final Map.Entry<Param, String> e : fSubsets.entrySet()) {
            final Param p = e.getKey();
            final String subset = e.getValue();
            List<Param> li = subsets.get(subset);
            if (li == null) {
                li = new ArrayList<>();
                subsets.put(subset, li);
            }
            li.add(p);
        }

        return subsets;
    }

    @Override
    public String toString() {
        // Shows the display name, which is empty for derived and key-only sets.
        return fName;
    }

}

package com.mathworks.project.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Immutable definition of one level of entities in a hierarchical file set, with the entity
 * types allowed below it.
 */
public final class EntityDefinition {
    private final String fKey;
    private final String fName;
    private final String fNonLocalizedName;
    private final Icon fIcon;
    private final int fMinCount;
    private final int fMaxCount;
    private final List<EntityDefinition> fChildren;

    public EntityDefinition(final String key,
                            final String name,
                            final String nonLocalizedName,
                            final Icon icon,
                            final int minCount,
                            final int maxCount,
                            final List<EntityDefinition> children) {
        fKey = key;
        fName = name;
        fNonLocalizedName = nonLocalizedName;
        fIcon = icon;
        fMinCount = minCount;
        fMaxCount = maxCount;
        fChildren = new ArrayList<EntityDefinition>(children);
    }

    public String getKey() {
        return fKey;
    }

    public String getName() {
        return fName;
    }

    /**
     * The name used for default entity names, which does not change with the locale.
     */
    public String getNonLocalizedName() {
        return fNonLocalizedName;
    }

    public Icon getIcon() {
        return fIcon;
    }

    public int getMinCount() {
        return fMinCount;
    }

    public int getMaxCount() {
        return fMaxCount;
    }

    public List<EntityDefinition> getChildren() {
        return new ArrayList<EntityDefinition>(fChildren);
    }

    /**
     * Returns the first child type with the given key, or null when there is none.
     */
    public EntityDefinition getChild(final String key) {
        for (final EntityDefinition child : fChildren) {
            if (child.getKey().equals(key)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return fName;
    }
}

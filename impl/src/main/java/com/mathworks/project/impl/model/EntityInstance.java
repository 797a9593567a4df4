package com.mathworks.project.impl.model;

import com.mathworks.project.api.WritableEntityInstance;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A named entity of a hierarchical file set. A copy, as taken for a file set snapshot, keeps the
 * name it had and equals the entity it was copied from, like FileSetInstance does with its
 * snapshots.
 */
public final class EntityInstance implements WritableEntityInstance {
    private static final String NAME_PROPERTY = "name";

    private final EntityDefinition fDefinition;
    /**
     * The live entity points to itself; a copy points to the live entity it was taken from.
     */
    private final EntityInstance fOriginal;
    private final PropertyChangeSupport fPropertySupport;
    private String fName;

    /**
     * A new entity is named after its type until it is given a name, so a root entity, which
     * nothing renames, can still be written to and read back from the project file.
     */
    public EntityInstance(final EntityDefinition definition) {
        fDefinition = definition;
        fOriginal = this;
        fName = definition.getNonLocalizedName();
        fPropertySupport = new PropertyChangeSupport(this);
    }

    public EntityInstance(final EntityInstance original) {
        fDefinition = original.fDefinition;
        fOriginal = original.fOriginal;
        fName = original.getName();
        fPropertySupport = new PropertyChangeSupport(this);
    }

    public EntityDefinition getDefinition() {
        return fDefinition;
    }

    public synchronized String getName() {
        return fName;
    }

    /**
     * Fires a "name" property change whose source is this entity.
     */
    public void setName(final String name) {
        final String oldName;
        synchronized (this) {
            oldName = fName;
            fName = name;
        }
        fPropertySupport.firePropertyChange(NAME_PROPERTY, oldName, name);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        fPropertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        fPropertySupport.removePropertyChangeListener(listener);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fOriginal);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof EntityInstance && ((EntityInstance) obj).fOriginal == fOriginal;
    }

    @Override
    public String toString() {
        return getName();
    }
}

package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.validation.Validatable;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetInstance;

import java.util.List;

/**
 * Checks a new name typed for an entity of a file set. A blank name, or the name of another entity
 * under the same parent, is INVALID; names are compared case-sensitively, as the default names
 * are.
 */
final class DefaultEntityValidatable implements Validatable {

    private final FileSetInstance fFileSet;
    private EntityInstance fEntityBeingEdited;

    DefaultEntityValidatable(final FileSetInstance fileSet) {
        fFileSet = fileSet;
    }

    /**
     * The entity keeps its own name valid, so it is left out of the sibling comparison.
     */
    void setEntityBeingEdited(final EntityInstance entity) {
        fEntityBeingEdited = entity;
    }

    public Validity validateText(final String text) {
        if (text.trim().length() == 0) {
            return getValidityWhenBlank();
        }

        final List<EntityInstance> siblings = findSiblings(fFileSet.getRootEntities());
        if (siblings != null) {
            for (final EntityInstance sibling : siblings) {
                if (!sibling.equals(fEntityBeingEdited) && text.equals(sibling.getName())) {
                    return Validity.INVALID;
                }
            }
        }
        return Validity.VALID;
    }

    public Validity getValidityWhenBlank() {
        return Validity.INVALID;
    }

    /**
     * Returns the list, among the given entities and their descendants, that holds the edited
     * entity, or null if no list holds it.
     */
    private List<EntityInstance> findSiblings(final List<EntityInstance> entities) {
        if (entities.contains(fEntityBeingEdited)) {
            return entities;
        }
        for (final EntityInstance entity : entities) {
            final List<EntityInstance> siblings = findSiblings(fFileSet.getChildren(entity));
            if (siblings != null) {
                return siblings;
            }
        }
        return null;
    }
}

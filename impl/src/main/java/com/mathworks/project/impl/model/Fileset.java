/*
 * Extends WritableFileSet with the operations a project fileset needs: adding entity instances and
 * dynamic subsets, removing files, validating an add (answered as a String), normalizing, default
 * naming, and queries separating subset-free files from dynamic ones.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.ReadableEntityInstance;
import com.mathworks.project.api.WritableFileSet;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface Fileset extends WritableFileSet {
    void add(EntityInstance ef);

    void add(DynamicFileSubset dfs);

    void remove(File file);

    void removeAll();

    Set<File> getNonSubsetFiles();

    Set<File> getDynamicFiles();

    String validateAdd(ReadableEntityInstance ef, Set<File> externalFiles, boolean internal);

    void normalize();

    void assignDefaultName(EntityInstance ef, EntityInstance duplicate);

    List<DynamicFileSubset> getDynamicSubsets();

    FileSetDefinition getDefinition();

    boolean isEmpty();

    boolean isBuildDeliverable(File file);
}

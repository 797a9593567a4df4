/*
 * Captures, when it is created, the selected tree paths of one editor that end in a File, dropping
 * entity and other nodes. getPaths filters that snapshot down to paths whose file is still in the
 * given collection.
 */
package com.mathworks.project.impl.filesetui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.tree.TreePath;

public final class FileSetTransferPackage {
    private final FileSetEditor fEditor;
    private final List<TreePath> fPaths;

    public FileSetTransferPackage(final FileSetEditor aEditor) {
        fEditor = aEditor;
        fPaths = new ArrayList<TreePath>();

        for (final TreePath path : aEditor.getSelectedPaths()) {
            if (path.getLastPathComponent() instanceof File) {
                fPaths.add(path);
            }
        }
    }

    public FileSetEditor getEditor() {
        return fEditor;
    }

    /**
     * Keeps snapshot order. Membership uses the collection's contains, so a path stays only if its
     * File is in aActive.
     */
    public List<TreePath> getPaths(final Collection<?> aActive) {
        final List<TreePath> active = new ArrayList<TreePath>();

        for (final TreePath path : fPaths) {
            if (aActive.contains(path.getLastPathComponent())) {
                active.add(path);
            }
        }

        return active;
    }
}

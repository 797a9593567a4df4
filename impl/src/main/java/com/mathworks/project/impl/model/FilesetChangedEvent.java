/*
 * Describes a change to a UI fileset as two file collections, removed and added, read through
 * getters. The collection constructor keeps the caller's collections by reference, while the
 * single-file constructor builds fresh lists and skips a null file, so passing null leaves that
 * side empty.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFileset;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class FilesetChangedEvent {
    private Collection<File> fAddedFiles;
    private Collection<File> fRemovedFiles;
    private UIFileset fFileset;

    FilesetChangedEvent(UIFileset fileSet, Collection<File> removedFiles, Collection<File> addedFiles) {
        fFileset = fileSet;
        fAddedFiles = addedFiles;
        fRemovedFiles = removedFiles;
    }

    FilesetChangedEvent(UIFileset fileset, File removed, File added) {
        fFileset = fileset;
        fAddedFiles = new LinkedList<File>();
        if (added != null) {
            fAddedFiles.add(added);
        }
        fRemovedFiles = new LinkedList<File>();
        if (removed != null) {
            fRemovedFiles.add(removed);
        }
    }

    public Collection<File> getFilesRemoved() {
        return fRemovedFiles;
    }

    public Collection<File> getFilesAdded() {
        return fAddedFiles;
    }
}

/*
 * Change event for removals only: both constructors leave the added side empty and put either the
 * given collection or the single file on the removed side.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFileset;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class FilesetRemoveEvent extends FilesetChangedEvent {
    FilesetRemoveEvent(UIFileset fileset, Collection<File> files) {
        super(fileset, files, new LinkedList<File>());
    }

    FilesetRemoveEvent(UIFileset fileset, File file) {
        super(fileset, file, (File) null);
    }
}

/*
 * Change event for additions only: both constructors leave the removed side empty and put either
 * the given collection or the single file on the added side.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFileset;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public class FilesetAddEvent extends FilesetChangedEvent {
    FilesetAddEvent(UIFileset fileset, Collection<File> files) {
        super(fileset, new LinkedList<File>(), files);
    }

    FilesetAddEvent(UIFileset fileset, File file) {
        super(fileset, (File) null, file);
    }
}

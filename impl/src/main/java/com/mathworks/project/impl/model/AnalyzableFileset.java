/*
 * Adds to a UI fileset a view of the files to analyze and a way to notify listeners when those
 * files change.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFileset;

import java.io.File;
import java.util.Collection;

public interface AnalyzableFileset extends UIFileset{
    void fireAnalyzableFilesetListener();
    Collection<File> getAnalyzableFiles();
    void addAnalyzableFilesChangedListener(AnalyzableFilesChangedListener listener);
}

/*
 * Extends the default UI fileset so that each removal path also notifies the analyzable-files
 * listener after the base handling. The three paths are invalid files reported by validation,
 * files that no longer exist, and user removals. Only one listener is held, and a later
 * registration replaces the earlier one.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFilesetChangeListener;

import java.io.File;
import java.util.Collection;

/**
 * UI fileset whose files may be subject to code analysis. Notifies the
 * analyzable files listener when files are removed.
 */
public class DefaultAnalyzableFileset extends DefaultUIFileset implements AnalyzableFileset{
    /**
     * Null until addAnalyzableFilesChangedListener is called. Any removal before then throws
     * NullPointerException when the listener is fired.
     */
    private AnalyzableFilesChangedListener fAnalyzableFilesChangedListener;

    public DefaultAnalyzableFileset(FileSetInstance filesetInstance) {
        super(filesetInstance);
    }

    /**
     * Convenience constructor that also registers one UI listener for fileset change events.
     */
    public DefaultAnalyzableFileset(UIFilesetChangeListener fileChangeListener, FileSetInstance filesetInstance) {
        this(filesetInstance);
        addUIFilesetChangeListener(fileChangeListener);
    }

    @Override
    public void fireAnalyzableFilesetListener() {
        fAnalyzableFilesChangedListener.analyzableFilesChanged();
    }

    /**
     * Returns the plain files of the editable fileset instance; entity instances are not included.
     */
    @Override
    public Collection<File> getAnalyzableFiles() {
        return getEditableFileSetInstance().getFiles();
    }

    @Override
    public void addAnalyzableFilesChangedListener(AnalyzableFilesChangedListener listener) {
        fAnalyzableFilesChangedListener = listener;
    }

    @Override
    public void postActionForInvalidFiles(Collection<File> invalidFiles) {
        // The base handling runs first, so the listener sees the fileset after the invalid files
        // are gone.
        super.postActionForInvalidFiles(invalidFiles);
        fireAnalyzableFilesetListener();
    }

    @Override
    public void removeNonexistentFile(File file) {
        super.removeNonexistentFile(file);
        fireAnalyzableFilesetListener();
    }


    @Override
    public void removeUserInput(Collection<File> files) {
        super.removeUserInput(files);
        fireAnalyzableFilesetListener();
    }
}

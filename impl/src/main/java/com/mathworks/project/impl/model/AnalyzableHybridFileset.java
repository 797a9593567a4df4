package com.mathworks.project.impl.model;

import java.io.File;
import java.util.Collection;

public class  AnalyzableHybridFileset extends HybridFileset implements AnalyzableFileset {
    /**
     * Only one listener is held, and adding another replaces it. It must be set before any
     * removal, since firing calls it without a null check.
     */
    private AnalyzableFilesChangedListener fAnalyzableFilesChangedListener;

    /**
     * Create a file container that wraps the normal and analyzable fileset so that
     * the analyzable files listener is notified when files are removed.
     * @param filesetInstance is the user level fileset.
     * @param analyzableFilesetInstance is the analyzable fileset
     */
    public AnalyzableHybridFileset(FileSetInstance filesetInstance, FileSetInstance analyzableFilesetInstance) {
        super(filesetInstance, analyzableFilesetInstance);
        // The two instances must differ; this is only checked when assertions are enabled.
        assert !filesetInstance.equals(analyzableFilesetInstance);
    }

    @Override
    public void postActionForInvalidFiles(Collection<File> invalidFiles) {
        // The superclass runs first so the listener sees the fileset after the files are gone.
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
        // The single-file removeUserInput also reaches this override through the superclass.
        super.removeUserInput(files);
        fireAnalyzableFilesetListener();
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
}

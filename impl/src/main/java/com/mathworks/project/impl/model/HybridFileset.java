/*
 * Presents one UI fileset backed by an editable FileSetInstance and a dependency FileSetInstance,
 * which may be the same object. Reads merge both instances, and a removal goes to whichever
 * instance holds the file. consumeFiles replaces the dependency instance's contents with a given
 * collection and then fires a single change event listing what left and what arrived.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.FileConsumer;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class HybridFileset extends AbstractUIFilesetImplementation implements FileConsumer{
    private FileSetInstance fEditableFilesetInstance;
    private FileSetInstance fDepfunFilesetInstance;
    private int fNumberOfFilesets;

    public HybridFileset(FileSetInstance fsi) {
        this(fsi, fsi);
        // Runs after the two-argument constructor has set the count to 2, so the single-instance
        // case is marked by overwriting it with 1.
        fNumberOfFilesets = 1;
    }

    public HybridFileset(FileSetInstance editableFsi, FileSetInstance depFileSetInstance) {
        fEditableFilesetInstance = editableFsi;
        fDepfunFilesetInstance = depFileSetInstance;
        fNumberOfFilesets = 2;

        // The editable instance is registered only when it is distinct, so a shared instance is
        // not registered twice.
        if (!fEditableFilesetInstance.equals(fDepfunFilesetInstance)) {
            addFileChangeNotifier(fEditableFilesetInstance);
        }
        addFileChangeNotifier(fDepfunFilesetInstance);
    }

    public void consumeFiles(Collection<File> holdFiles) {
        // Removed means old files missing from holdFiles, and added means holdFiles not already
        // present; for example, old {a, b} with hold {b, c} gives removed {a} and added {c}, while
        // a null holdFiles clears everything.
        Collection<File> removedFiles = new LinkedList<File>(fDepfunFilesetInstance.getFiles());
        Collection<File> addedFiles = new LinkedList<File>();

        if (holdFiles != null) {
            removedFiles.removeAll(holdFiles); // get the difference
            addedFiles.addAll(holdFiles);
        }

        addedFiles.removeAll(fDepfunFilesetInstance.getFiles());

        // Clearing happens only after both differences are taken, because it empties the set they
        // are computed from.
        fDepfunFilesetInstance.removeAll();

        if (holdFiles != null && !holdFiles.isEmpty()) {
            fDepfunFilesetInstance.add(new HashSet<File>(holdFiles));
        }

        fireDataChangedUIListeners(new FilesetChangedEvent(this, removedFiles, addedFiles));
    }

    private boolean hasMultipleFilesetInstances() {
        return fNumberOfFilesets >= 2;
    }

    public void remove(File file) {
        // With two instances the editable one is checked first, so a file held by both is removed
        // only from the editable one.
        if (hasMultipleFilesetInstances() && getEditableFileSetInstance().getFiles().contains(file)) {
            getEditableFileSetInstance().remove(file);
        } else if (fDepfunFilesetInstance.getFiles().contains(file)) {
            fDepfunFilesetInstance.remove(file);
        }
    }

    public void removeAll() {
        if (hasMultipleFilesetInstances()) {
            getEditableFileSetInstance().removeAll();
        }
        fDepfunFilesetInstance.removeAll();
    }

    public boolean isEmpty() {
        return getEditableFileSetInstance().isEmpty() && fDepfunFilesetInstance.isEmpty();
    }

    /**
     * Counts only the editable instance's files.
     */
    public int getCurrentCount() {
        return getEditableFileSetInstance().getCurrentCount();
    }

    public Set<File> getFiles() {
        Set<File> files = new HashSet<File>(fDepfunFilesetInstance.getFiles());
        if (hasMultipleFilesetInstances()) {
            files.addAll(getEditableFileSetInstance().getFiles());
        }

        return files;
    }

    public boolean isBuildDeliverable(File file) {
        return getEditableFileSetInstance().isBuildDeliverable(file) || fDepfunFilesetInstance.isBuildDeliverable(file);
    }

    public FileSetInstance getEditableFileSetInstance() {
        return fEditableFilesetInstance;
    }
}

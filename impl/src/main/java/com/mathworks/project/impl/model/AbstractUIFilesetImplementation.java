/*
 * Presents one editable fileset instance to the UI and keeps the UI listeners in step with it.
 * User edits go through addUserInput and removeUserInput, which change the instance through
 * getEditableFileSetInstance and then fire one FilesetChangedEvent to every registered listener.
 * Adding files also runs the current validator, and the class registers itself as the validator's
 * listener so that results come back through postActionForInvalidFiles. File change notifiers
 * watch instances and drop files that no longer exist. dispose cancels the validator and disposes
 * each notifier. Most other methods just forward to the editable instance.
 */
package com.mathworks.project.impl.model;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ReadableEntityInstance;
import com.mathworks.project.api.WritableEntityInstance;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.filesetui.FileChangeNotifier;
import com.mathworks.project.impl.filesetui.UIFileset;
import com.mathworks.project.impl.filesetui.UIFilesetChangeListener;
import com.mathworks.util.ParameterRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Shared functionality for UI filesets whose implementation is more complex than
 * delegating to a single fileset instance.
 */
public abstract class AbstractUIFilesetImplementation implements UIFileset, FilesetValidationListener {

    /**
     * UI listeners are called in registration order, synchronously, by fireDataChangedUIListeners.
     */
    private List<UIFilesetChangeListener> fFilesetUIComponents;
    /**
     * Starts as a DefaultFilesetValidator and can be replaced through setValidator.
     */
    private FilesetValidator fFilesetValidator; //This is our strategy
    /**
     * Kept so that dispose can release every notifier created by addFileChangeNotifier.
     */
    private List<FileChangeNotifier> fFileChangeNotifiers = new LinkedList<FileChangeNotifier>();
    
    public AbstractUIFilesetImplementation() {
        fFilesetUIComponents = new LinkedList<UIFilesetChangeListener>();
        fFilesetValidator = new DefaultFilesetValidator();
        // Without this registration, validation results would never reach
        // postActionForInvalidFiles.
        fFilesetValidator.addFilesetValidationListener(this);
    }

    /**
     * The notifier's callback receives a changed file. The removal is posted to the event dispatch
     * thread because it fires UI listener events.
     */
    protected void addFileChangeNotifier(FileSetInstance inst){
        FileChangeNotifier notifier = new FileChangeNotifier(inst, new ParameterRunnable<File>() {
            @Override
            public void run(final File file) {
                // Files that still exist are left alone, so a file that was only modified stays in
                // the fileset.
                if (!file.exists()) {
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                            @Override
                            public void run() {
                                removeNonexistentFile(file);
                            }
                        });
                }
            }
        });
        fFileChangeNotifiers.add(notifier);
    }
    
    /**
     * The collection is copied into an ArrayList because the instance's remove takes a List. The
     * event carries the original collection. With the default validator this runs after every
     * validation, even when nothing is invalid, so listeners may get a remove event with no files.
     */
    @Override
    public void postActionForInvalidFiles(Collection<File> invalidFiles){
        //remove the invalid files from underlying fileset
        getEditableFileSetInstance().remove(new ArrayList<File>(invalidFiles));
        //Now update the UI
        FilesetChangedEvent event= new FilesetRemoveEvent(this,invalidFiles);
        fireDataChangedUIListeners(event);
    }
   
    /**
     * Removes the file through remove(File), then fires an event for that one file.
     */
    @Override
    public void removeNonexistentFile(File file) {
        remove(file);
        FilesetChangedEvent event= new FilesetRemoveEvent(this,file);
        fireDataChangedUIListeners(event);
    }

    @Override
    public void setValidator(FilesetValidator filesetValidator) {
        if (fFilesetValidator != null) {
            fFilesetValidator.removeFilesetValidationListener(this);
        }
        fFilesetValidator = filesetValidator;
        fFilesetValidator.addFilesetValidationListener(this);

    }

    /**
     * The set passed in is filtered in place, so it must be mutable, and the caller sees the
     * rejected files removed. For example, if the definition rejects b, {a, b} becomes {a}. If
     * nothing survives, no files are added, no event is fired and no validation runs.
     */
    @Override
    public void addUserInput(Set<File> newFiles) {
        FileSetInstance inst = getEditableFileSetInstance();
        Iterator<File> iter = newFiles.iterator();
        while (iter.hasNext()) {
            if (!inst.getDefinition().allow(iter.next())) {
                iter.remove();
            }
        }
        if (!newFiles.isEmpty()) {
            // A null parent means the files are added without a parent entity.
            add(null, newFiles);
            FilesetChangedEvent addEvent = new FilesetAddEvent(this, newFiles);
            fireDataChangedUIListeners(addEvent);
            // Validation runs after the add event, so the UI shows the new files before any
            // invalid ones are removed again.
            validateFiles();
        }
    }

    @Override
    public void validateFiles() {
        fFilesetValidator.determineInvalidFiles(getEditableFileSetInstance());
    }

    /**
     * A HashSet is required because addUserInput(Set) removes rejected files through its iterator,
     * and the list from Arrays.asList does not support removal.
     */
    @Override
    public void addUserInput(File file) {
        addUserInput(new HashSet<File>(Arrays.asList(file)));
    }

    /**
     * Each file is removed on its own, but listeners get a single event for the whole collection.
     * That event is fired even when the collection is empty.
     */
    @Override
    public void removeUserInput(Collection<File> files) {
        for (File currFile : files) {
            remove(currFile);
        }
        fireDataChangedUIListeners(new FilesetRemoveEvent(this, files));
    }

    /**
     * Routing one file through the collection version means subclass overrides of that method also
     * handle single-file removals.
     */
    @Override
    public void removeUserInput(File file) {
        Set<File> files = new HashSet<File>();
        files.add(file);
        removeUserInput(files);
    }

    @Override
    public void addUIFilesetChangeListener(UIFilesetChangeListener listener) {
        fFilesetUIComponents.add(listener);
    }

    @Override
    public void fireDataChangedUIListeners(FilesetChangedEvent event) {
        for (UIFilesetChangeListener currListener : fFilesetUIComponents){
            currListener.updateUIWithCurrentData(event);
        }
    }

    @Override
    public void dispose() {
        fFilesetValidator.cancel();
        for (FileChangeNotifier notifier : fFileChangeNotifiers) {
            notifier.dispose();
        }
    }


    //Delegation to the editable fileset instance

    @Override
    public void add(EntityInstance entityInstance) {
        getEditableFileSetInstance().add(entityInstance);
    }

    @Override
    public void add(DynamicFileSubset subset) {
        getEditableFileSetInstance().add(subset);
    }

    @Override
    public void remove(File file) {
        getEditableFileSetInstance().remove(file);
    }

    /**
     * The files are read before the instance is cleared so that the remove event can name what was
     * there.
     */
    @Override
    public void removeAll() {
        Set<File> files = getFiles();
        getEditableFileSetInstance().removeAll();
        fireDataChangedUIListeners(new FilesetRemoveEvent(this, files));
    }

    @Override
    public Set<File> getNonSubsetFiles() {
        return getEditableFileSetInstance().getNonSubsetFiles();
    }

    @Override
    public Set<File> getDynamicFiles() {
        return getEditableFileSetInstance().getDynamicFiles();
    }

    @Override
    public String validateAdd(ReadableEntityInstance parent, Set<File> files, boolean allowDynamicContext) {
        return getEditableFileSetInstance().validateAdd(parent, files, allowDynamicContext);
    }

    @Override
    public void normalize() {
        getEditableFileSetInstance().normalize();
    }

    @Override
    public void assignDefaultName(EntityInstance rootSubset, EntityInstance newSubset) {
        getEditableFileSetInstance().assignDefaultName(rootSubset, newSubset);
    }

    @Override
    public List<DynamicFileSubset> getDynamicSubsets() {
        return getEditableFileSetInstance().getDynamicSubsets();
    }

    @Override
    public FileSetDefinition getDefinition() {
        return getEditableFileSetInstance().getDefinition();
    }

    @Override
    public boolean isEmpty() {
        return getEditableFileSetInstance().isEmpty();
    }

    @Override
    public boolean isBuildDeliverable(File file) {
        return getEditableFileSetInstance().isBuildDeliverable(file);
    }

    public WritableEntityInstance addEntity(String entityType, ReadableEntityInstance parent, String name) {
        return getEditableFileSetInstance().addEntity(entityType, parent, name);
    }

    public void removeEntity(ReadableEntityInstance parent, ReadableEntityInstance entity) {
        getEditableFileSetInstance().removeEntity(parent, entity);
    }

    @Override
    public int getCurrentCount() {
        return getEditableFileSetInstance().getCurrentCount();
    }

    public XmlReader getCustomData(File file) {
        return getEditableFileSetInstance().getCustomData(file);
    }

    public Set<? extends WritableEntityInstance> getEntityInstances(File file) {
        return getEditableFileSetInstance().getEntityInstances(file);
    }

    public List<? extends WritableEntityInstance> getRootEntities() {
        return getEditableFileSetInstance().getRootEntities();
    }

    public List<? extends WritableEntityInstance> getChildren(ReadableEntityInstance parent) {
        return getEditableFileSetInstance().getChildren(parent);
    }

    public Set<File> getFilesForEntity(ReadableEntityInstance entityInst) {
        return getEditableFileSetInstance().getFilesForEntity(entityInst);
    }

    public String validateAdd(Set<File> files) {
        return getEditableFileSetInstance().validateAdd(files);
    }

    public String validateAdd(ReadableEntityInstance parent, Set<File> files) {
        return getEditableFileSetInstance().validateAdd(parent, files);
    }

    public void add(Set<File> files) {
        getEditableFileSetInstance().add(files);
    }

    /**
     * addUserInput calls this with a null parent.
     */
    public void add(@Nullable ReadableEntityInstance parent, Set<File> files) {
        getEditableFileSetInstance().add(parent, files);
    }

    public void remove(List<File> files) {
        getEditableFileSetInstance().remove(files);
    }

    public void remove(ReadableEntityInstance entity, List<File> files) {
        getEditableFileSetInstance().remove(entity, files);
    }
}

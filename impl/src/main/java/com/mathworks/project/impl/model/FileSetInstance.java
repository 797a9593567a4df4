/*
 * Holds the actual contents of one fileset: a sorted set of static files, dynamic subsets
 * evaluated through the project configuration, per-file reference modes and custom XML data, and a
 * tree of entities linked to the files they contributed. Mutators change state while holding
 * fChangeLock and then fire PropertyChangeSupport events, mostly after the lock is released; most
 * collection getters return copies. Listeners registered on the fileset are also attached to every
 * entity in the tree, and a self-listener re-attaches them whenever any event fires. getSnapshot
 * builds a copy flagged as not mutable whose dynamic files are frozen when it is made, and which
 * compares equal to its original.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.ReadableEntityInstance;
import com.mathworks.project.api.WritableEntityInstance;
import com.mathworks.project.api.WritableFileSet;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.util.CollectionMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * User instance of fileset with actual files instead of rules.
 */
public final class FileSetInstance implements WritableFileSet {
    /**
     * True only for instances built by the public constructor; asserted by the file mutators and
     * by addPropertyChangeListener.
     */
    private final boolean fMutable;
    /**
     * Guards the file, mode, custom data and entity collections; listener bookkeeping uses
     * fPropertySupport as its monitor instead.
     */
    private final Object fChangeLock;
    private final Project fProject;
    private final FileSetDefinition fDefinition;
    /**
     * Static files only; files from dynamic subsets are merged in by getFiles and are not stored
     * here.
     */
    private final Set<File> fFiles;
    private final List<DynamicFileSubset> fDynamicSubsets;
    /**
     * A file with no entry here is treated as DIRECT by getReferenceMode.
     */
    private final Map<File, FileReferenceMode> fReferenceModes;
    private final Map<File, String> fCustomData;
    private final Set<File> fCustomDataExpanded;
    private final List<EntityInstance> fRootEntities;
    private final CollectionMap<EntityInstance, EntityInstance> fChildEntitiesByParent;
    /**
     * File to the entities that contributed it; the HashSet values link an entity to a file at
     * most once.
     */
    private final CollectionMap<File, EntityInstance> fEntitiesByFile;
    /**
     * Points to this for a live instance and to the source for a snapshot; equals and hashCode go
     * through it.
     */
    private final FileSetInstance fOriginal;
    /**
     * Null on a live instance; on a snapshot, the dynamic files evaluated when the snapshot was
     * made.
     */
    private final Set<File> fSnapshotDynamicFiles;
    private final PropertyChangeSupport fPropertySupport;    
    /**
     * Records, per listener, the entities it was attached to, so removeFromAllEntities detaches
     * exactly those.
     */
    private final CollectionMap<PropertyChangeListener, EntityInstance> fListenedEntities;
    /**
     * Per-file events append the file to these names, e.g. "custom-data-" plus the absolute path,
     * so listeners match on prefixes.
     */
    public static final String FILES_PROPERTY = "files";
    public static final String ENTITIES_PROPERTY = "entities";
    public static final String ENTITIES_BY_FILE_PROPERTY = "entities-by-file";
    public static final String CUSTOM_DATA_PROPERTY = "custom-data";
    public static final String CUSTOM_DATA_EXPANDED_PROPERTY = "custom-data-expanded";
    
    /**
     * Construct a new fileset instance for the provided definition.
     *
     * @param definition Fileset definition for which to create an instance.
     */
    public FileSetInstance(final FileSetDefinition definition, final Project project) {
        assert definition != null;
        assert project != null;
        
        fProject = project;
        fMutable = true;
        fChangeLock = new Object();
        fSnapshotDynamicFiles = null;
        fListenedEntities = new CollectionMap<PropertyChangeListener, EntityInstance>();
        
        // Marks this as a live instance, so equals falls back to identity.
        fOriginal = this;
        fCustomDataExpanded = new HashSet<File>();
        fFiles = new TreeSet<File>();
        fReferenceModes = new TreeMap<File, FileReferenceMode>();
        fCustomData = new TreeMap<File, String>();
        fRootEntities = new ArrayList<EntityInstance>();
        fChildEntitiesByParent = new CollectionMap<EntityInstance, EntityInstance>();
        fEntitiesByFile = new CollectionMap<File, EntityInstance>(HashMap.class, HashSet.class);
        fDynamicSubsets = new ArrayList<DynamicFileSubset>();
        fPropertySupport = new PropertyChangeSupport(this);
        fDefinition = definition;
        // Must run after fPropertySupport is created, because registering the watcher goes through
        // addPropertyChangeListener.
        addEntityWatcher();
    }
    
    /**
     * Copies the original's collections under the original's lock, wrapping each entity in a new
     * EntityInstance. It registers no entity watcher, and because fMutable is false, adding a
     * listener trips the assertion.
     */
    private FileSetInstance(final FileSetInstance original) {
        assert original != null;
        
        fMutable = false;
        fProject = original.fProject;
        fOriginal = original;
        fListenedEntities = new CollectionMap<PropertyChangeListener, EntityInstance>();
        fChangeLock = new Object();
        fDefinition = original.getDefinition();
        fFiles = new TreeSet<File>(original.getFiles());
        fReferenceModes = new TreeMap<File, FileReferenceMode>(original.getReferenceModes());
        fDynamicSubsets = new ArrayList<DynamicFileSubset>(original.getDynamicSubsets());        
        fRootEntities = new ArrayList<EntityInstance>();
        fCustomData = new TreeMap<File, String>(original.fCustomData);
        fCustomDataExpanded = new HashSet<File>(original.fCustomDataExpanded);
        
        for (final EntityInstance entity : original.getRootEntities()) {
            fRootEntities.add(new EntityInstance(entity));
        }
        fEntitiesByFile = new CollectionMap<File, EntityInstance>(HashMap.class, HashSet.class);
        
        for (final Map.Entry entry : (Set<Map.Entry>) (Set) original.getEntitiesByFile().entrySet()) {
            for (final EntityInstance instance : (Collection<EntityInstance>) entry.getValue()) {
                fEntitiesByFile.add((File) entry.getKey(), new EntityInstance(instance));
            }
        }
        
        fChildEntitiesByParent = new CollectionMap<EntityInstance, EntityInstance>();
        for (final Map.Entry<EntityInstance, List<EntityInstance>> entry : original.getChildEntitiesByParent().entrySet()) {
            for (final EntityInstance instance : entry.getValue()) {
                fChildEntitiesByParent.add(new EntityInstance(entry.getKey()), new EntityInstance(instance));
            }
        }
        
        // fSnapshotDynamicFiles is still null here, so getDynamicFiles evaluates the copied
        // subsets through the project configuration; the result is then frozen for this snapshot.
        fSnapshotDynamicFiles = getDynamicFiles();
        fPropertySupport = new PropertyChangeSupport(this); 
    }
    
    /**
     * The event name carries the file, and PropertyChangeSupport drops the event when the flag did
     * not change. The event is fired after fChangeLock is released.
     */
    public void setCustomDataExpanded(final File file, final boolean expanded) {
        final boolean wasExpanded;
        synchronized (fChangeLock) {
            // isCustomDataExpanded takes the same monitor again, which is allowed because Java
            // monitors are reentrant.
            wasExpanded = isCustomDataExpanded(file);
            if (expanded) {
                fCustomDataExpanded.add(file);
            } else {
                fCustomDataExpanded.remove(file);
            }
        }
        fPropertySupport.firePropertyChange(CUSTOM_DATA_EXPANDED_PROPERTY + "-" + file, wasExpanded, expanded);
    }
    
    public boolean isCustomDataExpanded(final File file) {
        synchronized (fChangeLock) { 
            return fCustomDataExpanded.contains(file);
        }
    }
    
    /**
     * An entry stored with a null string, as setCustomData allows, still counts as custom data.
     */
    public boolean hasAnyCustomData() {
        synchronized (fChangeLock) { 
            return !fCustomData.isEmpty();
        }
    }
    
    /**
     * Ensures that any time entities are added or removed to this fileset the 
     * property change will be fired for entity changes. It is a listener on its
     * own property change.
     */
    private void addEntityWatcher() {
        // Fires for every property of this fileset, not only entity changes. Each registered
        // listener, this watcher included, is detached from all entities and attached to the
        // current tree, so entities added since registration start receiving events.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent e) {
                synchronized (fPropertySupport) {
                    final PropertyChangeListener[] listeners = fPropertySupport.getPropertyChangeListeners();
                    for (final PropertyChangeListener listener : listeners) {
                        removeFromAllEntities(listener);
                        listenToEntities(getRootEntities(), listener);                        
                    }                
                }
            }
        });
    }
    
    /**
     * When a special file is changed, change the file in the fileset.
     */
    public void addSpecialFileWatcher() {
        // Not called by the constructor. A project event whose name equals a special file's key is
        // treated as a move, with the old and new values cast to File.
        fProject.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                for (final SpecialFile specialFile : fDefinition.getSpecialFiles()) {
                    if (specialFile.getKey().equals(event.getPropertyName())) {
                        changeSpecialFileLocation((File)event.getOldValue(), (File)event.getNewValue());
                    }
                }
            }
        });
    }
    
    
    /**
     * Does nothing unless the old file is in the static set. Custom data, the expanded flag and
     * the reference mode follow the file to its new location; entity links stay keyed by the old
     * file.
     */
    private void changeSpecialFileLocation(final File oldFile, final File newFile) {
        synchronized (fChangeLock) {
            if (fFiles.contains(oldFile)) {
                // Captured before any change and includes dynamic files, so the event compares
                // full views.
                final Set<File> oldFiles = getFiles();
                fFiles.remove(oldFile);
                // An entry whose value is null stays under the old file.
                if (fCustomData.get(oldFile) != null) {
                    fCustomData.put(newFile, fCustomData.remove(oldFile));
                }
                if (fCustomDataExpanded.remove(oldFile)) {
                    fCustomDataExpanded.add(newFile);
                }
                if (fReferenceModes.containsKey(oldFile)) {
                    fReferenceModes.put(newFile, fReferenceModes.remove(oldFile));
                }
                fFiles.add(newFile);
                // Fired while fChangeLock is still held.
                fPropertySupport.firePropertyChange(FILES_PROPERTY, oldFiles, getFiles());
            }
        }
    }
    
    /**
     * Adds a root-level entity. Listeners reach it only through the ENTITIES event, which triggers
     * the entity watcher.
     */
    public void add(final EntityInstance entity) {
        assert fDefinition.getHierarchyLevels() > 1;
        assert fDefinition.getRootLevelEntities().contains(entity.getDefinition());
        
        final List<EntityInstance> oldEntities;
        final List<EntityInstance> newEntities;
        synchronized (fChangeLock) {
            // The list is copied before and after the change, so the event carries two distinct
            // lists that differ in size and is not suppressed.
            oldEntities = new ArrayList<EntityInstance>(fRootEntities);
            fRootEntities.add(entity);
            newEntities = new ArrayList<EntityInstance>(fRootEntities);
        }
        fPropertySupport.firePropertyChange(ENTITIES_PROPERTY, oldEntities, newEntities);
    }
    
    public WritableEntityInstance addEntity(final String entityDefinitionKey, 
                                            final ReadableEntityInstance parentEntity,
                                            final String entityName) {
        // The definition is searched among root-level definitions when parentEntity is null,
        // otherwise among the parent definition's children. An unknown key raises
        // IllegalArgumentException before anything is created.
        final EntityDefinition entityDef = findChildEntity(parentEntity, entityDefinitionKey);
        if (entityDef == null) {
            throw new IllegalArgumentException("The entity type key '" + entityDefinitionKey + 
                    "' is invalid under parent " + parentEntity);
        }
        final EntityInstance newEntity = new EntityInstance(entityDef);
        // Numbers the name after the siblings already under parentEntity.
        assignDefaultName((EntityInstance)parentEntity, newEntity);
        if (parentEntity == null) {
            add(newEntity);
        } else {
            addChild((EntityInstance)parentEntity, newEntity);
        }
        return newEntity;
    }
    
    private EntityDefinition findChildEntity(final ReadableEntityInstance parentEntity, 
                                             final String entityDefinitionKey) {
        // Returns the first definition whose key matches, or null.
        final List<EntityDefinition> childDefinitions = parentEntity == null ? 
                fDefinition.getRootLevelEntities() : 
                    ((EntityInstance)parentEntity).getDefinition().getChildren();
        for (final EntityDefinition childDef : childDefinitions) {
            if (childDef.getKey().equals(entityDefinitionKey)) {
                return childDef;
            }
        }
        return null;
    }
    
    /**
     * Add files to this fileset
     *
     * @param files to add to this fileset.
     */
    public void add(final Set<File> files) {
        // Passing a null entity adds the files without linking them to any entity.
        add(null, files);
    }
    
    /**
     * Add a new dynamic subset to this fileset. 
     * 
     * @param dynamicFileSubset The subset to add. 
     */
    void add(final DynamicFileSubset dynamicFileSubset) {
        assert fMutable;
        assert dynamicFileSubset != null;
        
        final Set<File> oldFiles;
        final Set<File> newFiles;
        
        synchronized (fChangeLock) {
            // Both views are evaluated under the lock, so the dynamic subsets are evaluated twice
            // for one change.
            oldFiles = getFiles();
            fDynamicSubsets.add(dynamicFileSubset);
            newFiles = getFiles();
        }
        fPropertySupport.firePropertyChange(FILES_PROPERTY, oldFiles, newFiles);
    }
    
    /**
     * Add a new file from the given entity.
     * 
     * @param entity The entity from which the file is added. 
     * @param files The files to add. 
     */
    public void add(final ReadableEntityInstance entity, final Set<File> files) {
        assert files != null;
        assert fMutable;
        
        final Set<File> oldFiles;
        final Set<File> newFiles;
        synchronized (fChangeLock) {
            oldFiles = getFiles();
            // Passing false checks only the count limit and name pattern; the files need not exist
            // on disk. Validation runs before any change, so a failure leaves the fileset
            // untouched.
            final String failMessage = validateAdd(null, files, false);
            if (failMessage != null) {
                throw new IllegalArgumentException("Adding " + Arrays.toString(files.toArray()) + 
                        " failed validation: " + failMessage);
            }
            
            for (final File file : files) {
                // oldFiles includes dynamic files, so a file already produced by a dynamic subset
                // is not added to the static set, although it is still linked to the entity below.
                if (!oldFiles.contains(file)) {
                    fFiles.add(file);
                }
            }
            
            newFiles = getFiles();
            
            if (entity != null) {
                for (final File file : files) {
                    final Collection<EntityInstance> oldEntitiesForFile = fEntitiesByFile.get(file);
                    fEntitiesByFile.add(file, (EntityInstance)entity);
                    final Collection<EntityInstance> newEntitiesForFile = fEntitiesByFile.get(file);
                    // One event per file, named like "entities-by-file - /abs/path", fired while
                    // the lock is held.
                    fPropertySupport.firePropertyChange(ENTITIES_BY_FILE_PROPERTY + " - " + file.getAbsolutePath(),
                            oldEntitiesForFile, newEntitiesForFile);
                }
            }
        }
        fPropertySupport.firePropertyChange(FILES_PROPERTY, oldFiles, newFiles);
    }
    
    /**
     * Remove files from this fileset
     *
     * @param files to remove from this fileset.
     */
    public void remove(final List<File> files) {
        assert files != null;
        assert fMutable;
        
        final Set<File> oldFiles;
        final Set<File> newFiles;
        
        synchronized (fChangeLock) {
            oldFiles = getFiles();
            // Removes static files together with their expanded flag, entity links and custom
            // data; reference modes are kept. A file that also comes from a dynamic subset still
            // appears in getFiles.
            fFiles.removeAll(files);
            fCustomDataExpanded.removeAll(files);
            for (final File file : files) {
                fEntitiesByFile.remove(file);
                fCustomData.remove(file);
            }
            newFiles = getFiles();
        }
        fPropertySupport.firePropertyChange(FILES_PROPERTY, oldFiles, newFiles);
    }
    
    /**
     * Remove files related to a deleted entity.
     */
    public void remove(final ReadableEntityInstance entity, final List<File> files) {
        assert files != null;
        assert entity != null;
        assert fMutable;
        
        final Set<File> oldFiles;
        final Set<File> newFiles;
        
        synchronized (fChangeLock) {
            oldFiles = getFiles();
            // Unlinks only this entity. Example: if file A is linked to E1 and E2, removing it for
            // E1 keeps A in the set, and removing it later for E2 drops it. Custom data and the
            // expanded flag are cleared even when the file stays.
            for (final File file : files) {
                final Collection<EntityInstance> oldEntitiesForFile = fEntitiesByFile.get(file);
                fEntitiesByFile.remove(file, (EntityInstance)entity);
                fCustomData.remove(file);
                fCustomDataExpanded.remove(file);
                final Collection<EntityInstance> newEntitiesForFile = fEntitiesByFile.get(file);
                fPropertySupport.firePropertyChange(ENTITIES_BY_FILE_PROPERTY + " - " + file.getAbsolutePath(),
                        oldEntitiesForFile, newEntitiesForFile);
                if (fEntitiesByFile.get(file).isEmpty()) {
                    fFiles.remove(file);
                }
            }
            newFiles = getFiles();
        }
        fPropertySupport.firePropertyChange(FILES_PROPERTY, oldFiles, newFiles);
    }
    
    /**
     * Get the definition for this fileset.
     *
     * @return definition
     */
    public FileSetDefinition getDefinition() {
        return fDefinition;
    }
    
    public int getCurrentCount() {
        synchronized (fChangeLock) { 
            // Counts the union of static and dynamic files, so a file present in both counts once.
            return getFiles().size();
        }
    }
    
    /**
     * @return the files to be included in this file set - this does not
     * include the dynamic files that come from dynamic subsets.
     */
    public Set<File> getNonSubsetFiles() {
        synchronized (fChangeLock) { 
            return new TreeSet<File>(fFiles);
        }
    }
    
    /**
     * Get the files to be included in this file set.
     *
     * @return files
     */
    public Set<File> getFiles() {
        synchronized (fChangeLock) {
            // Each call on a live instance evaluates the dynamic subsets again. Example: dynamic
            // {b.txt} with static {A.m, c.m} yields b.txt, A.m, c.m.
            final Set<File> deliverables = new TreeSet<File>(fFiles);
            final Set<File> dynamicFiles = getDynamicFiles();
            deliverables.addAll(dynamicFiles);
            return sortFiles(deliverables, dynamicFiles);
        }
    }
    
    /**
     * Takes no lock itself. A snapshot returns its frozen set; otherwise the subsets are evaluated
     * in order, and the LinkedHashSet keeps first-seen order while dropping duplicates.
     */
    public Set<File> getDynamicFiles() {
        final Set<File> files = new LinkedHashSet<File>();
        if (fSnapshotDynamicFiles != null) {
            files.addAll(fSnapshotDynamicFiles);
        } else if (!fDynamicSubsets.isEmpty()) {
            for (final DynamicFileSubset subset : fDynamicSubsets) {
                for (final DynamicFileReference reference : 
                        fProject.getConfiguration().evaluateDynamicFileSubset(subset)) {
                    final File file = reference.getFile();
                    // A reference with no location raises IllegalStateException and aborts the
                    // whole evaluation.
                    if (file == null) {
                        throw new IllegalStateException("Invalid build deliverable with location: " + file + ". " +
                                "If a deliverable is not always applicable, make sure the file itself is " +
                                "conditional and not its location.");
                    }
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Sort the files
     * @param files The files to sort
     * @param fileDynamic Which files are dynamic; this lets us sort dynamic at the start
     * of the list
     * @return The files sorted
     */
    private static Set<File> sortFiles(final Set<File> files, final Set<File> fileDynamic) {
        // Dynamic files sort first, then by file name ignoring case, then by full path.
        final Set<File> sortedFiles = new TreeSet<File>(new Comparator<File>() {
            
            public int compare(final File file1, final File file2) {
                final boolean isDynamic1 = fileDynamic.contains(file1);
                // The XOR is true when exactly one of the two files is dynamic; that file sorts
                // first.
                if (isDynamic1 ^ fileDynamic.contains(file2)) {
                    return isDynamic1 ? -1 : 1;
                }
                final String name1 = file1.getName() == null ? "" : file1.getName();
                final String name2 = file2.getName() == null ? "" : file2.getName();
                final int nameDiff = name1.compareToIgnoreCase(name2);
                // The full-path tiebreak keeps dir1/x.m and dir2/X.m apart; if compare returned 0,
                // the TreeSet would drop one of them as a duplicate.
                return nameDiff == 0 ? file1.compareTo(file2) : nameDiff;
            }
            
        });
        sortedFiles.addAll(files);
        return sortedFiles;
    }
    
    public String validateAdd(final Set<File> candidateFiles) {
        return validateAdd(null, candidateFiles);
    }
    
    public String validateAdd(final ReadableEntityInstance entity, final Set<File> candidateFiles) {
        return validateAdd(entity, candidateFiles, true);
    }

    /**
     * Returns null when valid, otherwise the first error message found.
     */
    public String validateAdd(final ReadableEntityInstance entity, final Set<File> candidateFiles, final boolean checkIfExists) {
        synchronized (fChangeLock) {
            
            final HashSet<File> newFiles = new HashSet<File>(candidateFiles);
            // Only candidates not already in the fileset count toward the limit. Example: with max
            // 3, 2 current files and candidates {an existing file, new1, new2}, 2 + 2 > 3 gives
            // the size error.
            newFiles.removeAll(getFiles());
            
            final int currentSize = getFiles().size();
            
            if (currentSize + newFiles.size() > fDefinition.getMaxCount()) {
                return fDefinition.getSizeError();                
            }
            
            // Iteration order over the HashSet is unspecified, so with several bad files the
            // reported one can vary.
            for (final File file : newFiles) {
                if (!fDefinition.allow(file)) {
                    return fDefinition.getPatternError();
                }
                
                if (checkIfExists && !file.exists()) {
                    return MessageFormat.format(BuiltInResources.getString("error.fileset.nonexistent.file"), file.getName());
                }
            }
            return null;
        }
    }
    
    /**
     * Returns an empty set when no entity is linked to the file.
     */
    public Set<EntityInstance> getEntityInstances(final File value) {
        synchronized (fChangeLock) {
            final HashSet<EntityInstance> entities = new HashSet<EntityInstance>();
            if (fEntitiesByFile.get(value) != null) {
                entities.addAll(fEntitiesByFile.get(value));
            }
            return entities;
        }
    }
    
    public List<EntityInstance> getRootEntities() {
        synchronized (fChangeLock) {
            return new ArrayList<EntityInstance>(fRootEntities);
        }
    }
    
    public List<EntityInstance> getChildren(final ReadableEntityInstance parent) {
        synchronized (fChangeLock) {
            return new ArrayList<EntityInstance>(fChildEntitiesByParent.get((EntityInstance)parent));
        }
    }

    /**
     * Ensures that a hierarchical fileset has a root entity and, when the first child
     * level of that root requires exactly one entity, that the root has exactly one child.
     */
    public void normalize() {
        // Only the first root entity and the root's first child definition are considered; a root
        // is created from the first root-level definition when none exists.
        if (fDefinition.getHierarchyLevels() > 1) {
            final EntityInstance rootEntity;
            if (!getRootEntities().isEmpty()) {
                rootEntity = getRootEntities().get(0);
            } else {
                rootEntity = new EntityInstance(getDefinition().getRootLevelEntities().get(0));
                add(rootEntity);
            }
            final EntityDefinition entityDefinition = rootEntity.getDefinition().getChildren().get(0);
            
            if (entityDefinition.getMaxCount() == 1 && entityDefinition.getMinCount() == 1) {
                if (getChildren(rootEntity).isEmpty()) {
                    final EntityInstance entity  = new EntityInstance(entityDefinition);
                    assignDefaultName(rootEntity, entity);
                    addChild(rootEntity, entity);
                } else {
                    // A copy of the children, so removing entries does not shift the indexes still
                    // to be visited. Every child after the first is removed along with its file
                    // links.
                    final List<EntityInstance> children = getChildren(rootEntity);
                    // Need to have at least one.  Keep only one.
                    for (int i = 1; i < children.size(); i++) {
                        removeEntity(rootEntity, children.get(i));
                    }
                }
            }
        }
    }

    /**
     * Give a nonspecific name to the entity. This will depend on the number of 
     * children of the same type. These names have to be unique.
     * 
     * @param parentEntity The entity which has this entity as a child.
     * @param entity The entity to rename.
     */
    public void assignDefaultName(final EntityInstance parentEntity, final EntityInstance entity) {
        // Finds the smallest n from 1 for which no child of the parent has the name base + n,
        // starting the scan over after each hit. Example: with children "Item1" and "Item3", n=1
        // is taken and n=2 is free, giving "Item2". The search stops at 10000, which is then used
        // as is.
        int value = 1;
        search: while (value < 10000) {
            for (final EntityInstance child : getChildren(parentEntity)) {
                if (child.getName().equals(entity.getDefinition().getNonLocalizedName() + value)) {
                    value++;
                    continue search;
                }
            }
            break;               
        }
        entity.setName(entity.getDefinition().getNonLocalizedName() + value);
    }
    
    public void addChild(final EntityInstance parent, final EntityInstance child) {
        synchronized (fChangeLock) {
            // Children are kept only in fChildEntitiesByParent, never in fRootEntities; the event
            // below makes the watcher attach listeners to the new child.
            fChildEntitiesByParent.add(parent, child);
        }
        
        // Fired with null values so that the event is always delivered.
        fPropertySupport.firePropertyChange(ENTITIES_PROPERTY, null, null);
    }
    
    public void removeEntity(final ReadableEntityInstance parent, final ReadableEntityInstance entity) {
        // The entity's files are unlinked first, firing their own events, before it is detached
        // from its parent.
        remove(entity, new ArrayList<File>(getFilesForEntity(entity)));
        
        synchronized (fChangeLock) {
            fChildEntitiesByParent.remove((EntityInstance)parent, (EntityInstance)entity);
        }
        
        fPropertySupport.firePropertyChange(ENTITIES_PROPERTY, null, null);
    }
    
    public Set<File> getFilesForEntity(final ReadableEntityInstance entity) {
        synchronized (fChangeLock) { 
            final Set<File> files = new TreeSet<File>();
            // Only static files are scanned. Passing an empty dynamic set makes sortFiles order
            // them by name, ignoring case.
            for (final File file : fFiles) {
                if (fEntitiesByFile.get(file).contains((EntityInstance)entity)) {
                    files.add(file);
                }
            }
            return sortFiles(files, new TreeSet<File>());
        }
    }
    
    /**
     * Register for deployment property change events. In particular all the entities 
     * will be registered for entity property changes. We ensure that 
     * the entites and their recursive entities have the same watch 
     *
     * @param listener Property change listener to add
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Snapshots reject listeners when assertions are enabled. Only entities present now are
        // attached here; later ones are picked up by the entity watcher.
        assert fMutable;
        
        synchronized (fPropertySupport) {
            fPropertySupport.addPropertyChangeListener(listener);
            listenToEntities(getRootEntities(), listener);
        }
    }
    
    /**
     * Every time an entity is added to this fileset, we start listening to 
     * it. 
     * 
     * @param entities The entities, including their children, to start listening to.
     * @param listener The listener that needs to be added to the entities.
     */
    private void listenToEntities(final List<EntityInstance> entities, final PropertyChangeListener listener) {
        // Depth first over the tree; the monitor is reentrant, so the recursion is allowed to take
        // it again.
        synchronized (fPropertySupport) {
            for (final EntityInstance newEntity : entities) {
                newEntity.addPropertyChangeListener(listener);
                fListenedEntities.add(listener, newEntity);
                
                listenToEntities(getChildren(newEntity), listener);
            }
        }
    }
    
    /**
     * Given a listener, remove this from every entity for which it is listening. 
     * 
     * @param listener The listener to be removed. 
     */
    private void removeFromAllEntities(final PropertyChangeListener listener) {
        synchronized (fPropertySupport) {
            // Only the entities recorded for this listener are detached, and their record is
            // dropped.
            for (final EntityInstance entity : (Collection<EntityInstance>) (Collection) fListenedEntities.remove(listener)) {
                entity.removePropertyChangeListener(listener);
            }
        }
    }
    /**
     * Remove property change event registration for this fileset.
     *
     * @param listener Property change listener to remove
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        synchronized (fPropertySupport) {
            fPropertySupport.removePropertyChangeListener(listener);
            removeFromAllEntities(listener);
        }
    }
    
    /**
     * Provided we have a mutable file set, returns an unmodifiable snapshot of the file set.
     *
     * @return a snapshot of the fileset.
     */
    public FileSetInstance getSnapshot() {
        return new FileSetInstance(this);
    }

    private CollectionMap<File, EntityInstance> getEntitiesByFile() {
        synchronized (fChangeLock) { 
            // A copy, so the snapshot constructor iterates a stable map.
            return new CollectionMap<File, EntityInstance>(fEntitiesByFile);
        }
    }
            
    private Map<EntityInstance, List<EntityInstance>> getChildEntitiesByParent() {
        // Each child list is copied, so later changes to the live tree do not affect the caller.
        final Map<EntityInstance, List<EntityInstance>> newMap = 
            new HashMap<EntityInstance, List<EntityInstance>>();
        
        synchronized (fChangeLock) {
            for (final Map.Entry entry : (Set<Map.Entry>) (Set) fChildEntitiesByParent.entrySet()) {
                newMap.put((EntityInstance) entry.getKey(),
                        new ArrayList<EntityInstance>((Collection<EntityInstance>) entry.getValue()));
            }
        }
        return newMap;
    }
    
    
    public long getSizeEstimate() {
        long size = 0;
        for (final File file : getFiles()) {
            // Only DIRECT files count toward the estimate; File.length returns 0 for a file that
            // does not exist.
            if (getReferenceMode(file) == FileReferenceMode.DIRECT) {
                size += file.length();
            }
        }
        return size;
    }
    
    public void setCustomData(final File asFile, final String xml) {
        final String oldValue;
        synchronized (fChangeLock) {            
            oldValue = fCustomData.get(asFile);
            fCustomData.put(asFile, xml);
        }
        // Setting the same non-null string again fires no event, because PropertyChangeSupport
        // drops events whose old and new values are equal.
        fPropertySupport.firePropertyChange(CUSTOM_DATA_PROPERTY + "-" + asFile.getAbsolutePath(), oldValue, xml);
    }
    
    public static boolean isCustomDataChange(final PropertyChangeEvent event) {
        // The expanded flag's names also start with "custom-data", so the second check excludes
        // them.
        return event.getPropertyName().startsWith(CUSTOM_DATA_PROPERTY) &&
            !event.getPropertyName().startsWith(CUSTOM_DATA_EXPANDED_PROPERTY);
    }
    
    public XmlReader getCustomData(final File asFile) {
        synchronized (fChangeLock) {            
            try {
                final String xmlString = fCustomData.get(asFile);
                // The XML is parsed again on each call; null means no data was stored, and an
                // IOException is rethrown as IllegalStateException.
                return xmlString == null ? null : XmlApi.getInstance().read(xmlString);
            } catch (final IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
    
    /**
     * Set the file reference mode for thie passed in file.
     */
    public void setReferenceMode(final File file, final FileReferenceMode mode) {
        synchronized (fChangeLock) {
            // No event is fired for a change of reference mode.
            fReferenceModes.put(file, mode);
        }
    }
    
    /**
     * Get reference mode for provided file.  If one hasn't been
     * explicity defined, return the default (direct).
     *
     * @param file to inquire about
     * @return reference mode for file.
     */
    public FileReferenceMode getReferenceMode(final File file) {
        synchronized (fChangeLock) { 
            final FileReferenceMode mode = fReferenceModes.get(file);
            return (mode == null) ? FileReferenceMode.DIRECT : mode;
        }
    }


    private Map<File, FileReferenceMode> getReferenceModes() {
        synchronized (fChangeLock) { 
            return new TreeMap<File, FileReferenceMode>(fReferenceModes);
        }
    }

    public List<DynamicFileSubset> getDynamicSubsets() {
        return new ArrayList<DynamicFileSubset>(fDynamicSubsets);
    }
    
    public int hashCode() {
        // A snapshot hashes like its original, matching equals.
        return fOriginal == this ? super.hashCode() : fOriginal.hashCode();
    }
    
    public boolean equals(final Object obj) {
        if (obj instanceof FileSetInstance) {
            final FileSetInstance fileSet = (FileSetInstance) obj;
            // If either side is a snapshot, the originals are compared, so a snapshot equals its
            // source and other snapshots of the same source.
            if (this != fOriginal || fileSet.fOriginal != fileSet) { // Is compare to snapshot.
                return fOriginal.equals(fileSet.fOriginal); // compare the original.
            }
            // Otherwise use standard equals.
            return this == fileSet; 
        }
        
        // Not a FileSetInstance.
        return false;
    }
    
    public String toString() {
        return fDefinition.toString();
    }
}

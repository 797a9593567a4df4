/*
 * Adapts a project file set to Swing's TreeModel by presenting a snapshot of it and turning
 * project property changes into tree events. A listener on the project filters the relevant
 * changes. On the event dispatch thread it then swaps in a new snapshot, diffs the old one against
 * the new one list by list, and fires removals, insertions and changes. Every structural query
 * goes through getChildren, so child counts, children, indices and leaf tests agree with each
 * other. dispose detaches the project listener.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ReadableEntityInstance;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetInstance;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

final class FileSetTreeModel implements TreeModel {
    private final FileSetEditor fEditor;
    private final FileSetInstance fSet;
    private final List<TreeModelListener> fListeners;
    private final PropertyChangeListener fChangeListener;
    /**
     * One EntityControls per entity, created lazily in getChildren so that repeated calls return
     * the same node object and indexOf stays stable; the keys also mark which entities count as
     * relevant event sources.
     */
    private final Map<EntityInstance, EntityControls> fEntityControls;

    /**
     * Read by every tree query and replaced only inside the runnable below, so tree reads and the
     * diff happen on the same thread; the old value becomes the "before" side of the diff.
     */
    private FileSetInstance fCurrentSnapshot;

    FileSetTreeModel(final FileSetEditor editor) {
        fSet = editor.getFileSet();
        fEditor = editor;

        fCurrentSnapshot = fSet.getSnapshot();

        fListeners = new ArrayList<TreeModelListener>();
        fEntityControls = new HashMap<EntityInstance, EntityControls>();

        fChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (isEventRelevant(e)) {
                    // Property events may arrive on any thread, so the snapshot swap and event
                    // firing are moved to the event dispatch thread.
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            // The previous snapshot must be captured before the field is
                            // overwritten, or the diff would compare the new snapshot with itself.
                            final FileSetInstance before = fCurrentSnapshot;
                            fCurrentSnapshot = fSet.getSnapshot();
                            fireEvents(e, before, fCurrentSnapshot);
                        }
                    });
                }
            }
        };

        fEditor.getProject().addPropertyChangeListener(fChangeListener);
    }

    /**
     * An event counts if its source is this file set, if Configuration reports a build-deliverable
     * change, or if its source equals an entity whose children have already been requested,
     * meaning its controls node exists.
     */
    private boolean isEventRelevant(PropertyChangeEvent event) {
        final Object source = event.getSource();
        boolean isInteresting = source.equals(fSet);
        isInteresting |= Configuration.isBuildDeliverableChange(event);
        if (!isInteresting && source instanceof EntityInstance) {
            for (EntityInstance entityInstance : fEntityControls.keySet()) {
                isInteresting = source.equals(entityInstance);
                if (isInteresting) {
                    break;
                }
            }
        }
        return isInteresting;
    }

    public void dispose() {
        fEditor.getProject().removePropertyChangeListener(fChangeListener);
    }

    public Object getRoot() {
        return fCurrentSnapshot;
    }

    public Object getChild(Object parent, int index) {
        return getChildren(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return getChildren(parent).size();
    }

    /**
     * Builds a fresh list on each call. For example, an entity with two files gives [file1, file2,
     * controls], so its child count is 3 and it is never a leaf. Files and controls nodes have no
     * children, and any other node type throws.
     */
    private List getChildren(final Object parent) {
        final List children;
        if (parent instanceof FileSetInstance) {
            // With two hierarchy levels, the root shows the children of the first root entity
            // directly and hides that entity itself; an empty root list gives an empty root.
            if (fCurrentSnapshot.getDefinition().getHierarchyLevels() == 2) {
                if (fCurrentSnapshot.getRootEntities().isEmpty()) {
                    children = new ArrayList(0);
                } else {
                    children = fCurrentSnapshot.getChildren((ReadableEntityInstance) fCurrentSnapshot.getRootEntities().get(0));
                }
            } else {
                children = new ArrayList(fCurrentSnapshot.getFiles());
            }
        } else if (parent instanceof EntityInstance) {
            final EntityInstance entity = (EntityInstance) parent;
            children = new ArrayList(fCurrentSnapshot.getFilesForEntity(entity));
            EntityControls controls = fEntityControls.get(entity);
            if (controls == null) {
                controls = new EntityControls(fEditor, entity);
                fEntityControls.put(entity, controls);
            }
            // The controls node is appended after the entity's files, so its index equals the
            // number of files.
            children.add(controls);
        } else if (parent instanceof File) {
            children = new ArrayList(0);
        } else if (parent instanceof EntityControls) {
            children = new ArrayList(0);
        } else {
            throw new IllegalArgumentException("Unknown parent: " + parent);
        }
        return children;
    }

    public boolean isLeaf(Object node) {
        return getChildren(node).isEmpty();
    }

    /**
     * Only entity nodes can be edited. The new value's text becomes the entity name, and listeners
     * get a change event for the entity at its index under the parent path.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        final Object lastPathComponent = path.getLastPathComponent();
        assert lastPathComponent != null;
        assert lastPathComponent instanceof EntityInstance;
        final EntityInstance entity = (EntityInstance) lastPathComponent;
        entity.setName(newValue.toString());

        for (TreeModelListener listener : fListeners) {
            final TreePath parentPath = path.getParentPath();
            final int indexOfChild = getIndexOfChild(parentPath.getLastPathComponent(), entity);
            listener.treeNodesChanged(new TreeModelEvent(this, parentPath, new int[]{indexOfChild}, new Object[]{entity}));
        }
    }

    public int getIndexOfChild(Object parent, Object child) {
        return getChildren(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        fListeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        fListeners.remove(l);
    }

    /**
     * In two-level mode this diffs the root entities, then the child entities of each root entity
     * present in both snapshots, then the files of each child entity under the path [before,
     * entity]. Entities missing from the old snapshot are covered by their insertion events.
     * One-level mode diffs the flat file list.
     */
    private void fireEvents(PropertyChangeEvent event, final FileSetInstance before, FileSetInstance after) {
        assert before.getDefinition().getHierarchyLevels() == after.getDefinition().getHierarchyLevels();
        assert before.getDefinition().getHierarchyLevels() == 1 || before.getDefinition().getHierarchyLevels() == 2;

        if (before.getDefinition().getHierarchyLevels() == 2) {
            fireListChanges(event, before.getRootEntities(), after.getRootEntities(), before);
            for (EntityInstance rootEntity : before.getRootEntities()) {
                if (after.getRootEntities().contains(rootEntity)) {
                    fireListChanges(event, before.getChildren(rootEntity), after.getChildren(rootEntity), before);
                    for (EntityInstance entity : before.getChildren(rootEntity)) {
                        fireListChanges(event, before.getFilesForEntity(entity), after.getFilesForEntity(entity), before, entity);
                    }
                }
            }
        } else {
            fireListChanges(event, before.getFiles(), after.getFiles(), before);
        }
    }

    /**
     * Removed items are indexed by position in before, inserted items by position in after, and
     * the event source is reported as changed at its index in after unless it was removed or
     * inserted. For example, before [a, b, c], after [a, c, d] and source c give removed b at 1,
     * inserted d at 2 and changed c at 1.
     */
    private <T> void fireListChanges(PropertyChangeEvent event, Collection<T> before, Collection<T> after, Object... parentNodes) {
        final MutableTreeModelEvent removeEvent = new MutableTreeModelEvent(parentNodes);
        final MutableTreeModelEvent createEvent = new MutableTreeModelEvent(parentNodes);
        final MutableTreeModelEvent changedEvent = new MutableTreeModelEvent(parentNodes);

        int index = 0;
        for (Object oldObject : before) {
            if (!after.contains(oldObject)) {
                removeEvent.add(index, oldObject);
            }
            index++;
        }
        index = 0;
        for (Object newObject : after) {
            if (!before.contains(newObject)) {
                createEvent.add(index, newObject);
            }
            index++;
        }

        final Object source = event.getSource();
        index = 0;
        for (Object sourceObj : after) {
            if (source.equals(sourceObj) && !(removeEvent.contains(source) || createEvent.contains(source))) {
                changedEvent.add(index, sourceObj);
            }
            index++;
        }

        // Removals fire first, then insertions, then changes. Empty groups are skipped, and each
        // listener receives its own event object.
        if (removeEvent.size() > 0) {
            for (TreeModelListener listener : fListeners) {
                listener.treeNodesRemoved(removeEvent.createEvent());
            }
        }
        if (createEvent.size() > 0) {
            for (TreeModelListener listener : fListeners) {
                listener.treeNodesInserted(createEvent.createEvent());
            }
        }
        if (changedEvent.size() > 0) {
            for (TreeModelListener listener : fListeners) {
                listener.treeNodesChanged(changedEvent.createEvent());
            }
        }
    }

    /**
     * Gathers child indices and children in parallel lists until a TreeModelEvent is built; the
     * path is cloned so the caller's varargs array isn't shared.
     */
    private class MutableTreeModelEvent {
        private final Object[] fPath;
        private final List<Integer> fChildIndices;
        private final List<Object> fChildren;

        MutableTreeModelEvent(Object[] path) {
            fPath = path.clone();
            fChildIndices = new ArrayList<Integer>();
            fChildren = new ArrayList<Object>();
        }

        public void add(int childIndex, Object child) {
            fChildIndices.add(childIndex);
            fChildren.add(child);
        }

        /**
         * TreeModelEvent takes a primitive int array, so the boxed indices are copied into one in
         * insertion order.
         */
        TreeModelEvent createEvent() {
            final int[] intIndices = new int[fChildIndices.size()];
            final Iterator iterator = fChildIndices.iterator();
            for (int i = 0; i < intIndices.length; i++) {
                intIndices[i] = ((Integer)iterator.next()).intValue();
            }
            return new TreeModelEvent(FileSetTreeModel.this, fPath, intIndices, fChildren.toArray());
        }

        public int size() {
            return fChildren.size();
        }

        public boolean contains(Object child) {
            return fChildren.contains(child);
        }
    }
}

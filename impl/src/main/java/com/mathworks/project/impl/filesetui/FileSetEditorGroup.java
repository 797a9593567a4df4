/*
 * Groups several file-set editors with peer components and per-editor child components so that
 * only one of them holds a selection at a time. A focus-owner listener, registered in the
 * constructor, clears the other selections when focus moves into a peer or child. It also repaints
 * the editors when focus enters or leaves the group, since FileSetCellRenderer picks selection
 * colors from hasFocus. destroy must be called to unregister that listener. The query methods
 * gather selected files across editors in the order they were added.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponentWithSelection;
import com.mathworks.project.impl.DataTransferSupport;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

public class FileSetEditorGroup {
    private final DataTransferSupport fDataTransferSupport;

    private final List<FileSetEditor> fEditors;
    private final List<ProjectComponentWithSelection> fPeers;
    /**
     * Child components are kept per parent editor and are cleared like peers, but they are never
     * checked by the focus logic that clears peers.
     */
    private final Map<FileSetEditor, List<ProjectComponentWithSelection>> fChildren;

    private final PropertyChangeListener fFocusListener;


    public FileSetEditorGroup(final DataTransferSupport aDataTransferSupport) {
        fDataTransferSupport = aDataTransferSupport;
        fEditors = new ArrayList<FileSetEditor>();
        fChildren = new HashMap<FileSetEditor, List<ProjectComponentWithSelection>>();
        fPeers = new ArrayList<ProjectComponentWithSelection>();

        fFocusListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent aEvent) {
                // The labeled block lets the search stop at the first peer or child that contains
                // the new focus owner, and then go on to the repaint logic below. Peers are
                // checked before children.
                outer:
                {
                    if (aEvent.getNewValue() != null) {
                        final List<ProjectComponentWithSelection> peers = new ArrayList<ProjectComponentWithSelection>();
                        peers.addAll(fPeers);

                        for (final List<ProjectComponentWithSelection> children : fChildren.values()) {
                            peers.addAll(children);
                        }

                        for (final ProjectComponentWithSelection peer : peers) {
                            if (SwingUtilities.isDescendingFrom((Component) aEvent.getNewValue(), peer.getComponent())) {
                                toggleSelectionInto(peer);
                                break outer;
                            }
                        }
                    }
                }

                // While an editor in the group owns focus, moving focus clears every peer that
                // does not contain the new owner. A repaint is needed only when focus has left the
                // editors, for example moving from an editor into a peer.
                if (hasFocus()) {
                    if (aEvent.getNewValue() == null) {
                        return;
                    }

                    for (final ProjectComponentWithSelection peer : fPeers) {
                        if (!SwingUtilities.isDescendingFrom((Component) aEvent.getNewValue(), peer.getComponent())) {
                            peer.clearSelection();
                        }
                    }

                    for (final FileSetEditor editor : fEditors) {
                        //Focus is remaining within a FileSetEditor
                        if (SwingUtilities.isDescendingFrom((Component) aEvent.getNewValue(), editor.getComponent())) {
                            return;
                        }
                    }

                    //Focus has shifted outside a FileSetEditor
                    revalidateAndRepaintAll();
                } else if (aEvent.getNewValue() == null) {
                    revalidateAndRepaintAll();
                } else {
                    // Each editor that contains the new owner triggers its own repaint of all
                    // editors.
                    for (final FileSetEditor editor : fEditors) {
                        //Focus is entering a FileSetEditor

                        if (SwingUtilities.isDescendingFrom((Component) aEvent.getNewValue(), editor.getComponent())) {
                            revalidateAndRepaintAll();
                        }
                    }
                }
            }
        };

        FocusManager.getCurrentManager().addPropertyChangeListener("focusOwner", fFocusListener);
    }

    public DataTransferSupport getDataTransferSupport() {
        return fDataTransferSupport;
    }

    /**
     * Runs on the event dispatch thread, so the lists are not cleared while the focus listener,
     * which runs there too, is iterating them. The focus listener stays registered.
     */
    public void removeAll() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fEditors.clear();
                fChildren.clear();
                fPeers.clear();
            }
        });
    }

    /**
     * Returns the first editor, in order of adding, whose hasFocus is true, or null when none has
     * focus.
     */
    public FileSetEditor getFocusedEditor() {
        for (final FileSetEditor editor : fEditors) {
            if (editor.hasFocus()) {
                return editor;
            }
        }

        return null;
    }

    public void destroy() {
        FocusManager.getCurrentManager().removePropertyChangeListener("focusOwner", fFocusListener);
    }

    public void addEditor(final FileSetEditor aEditor) {
        fEditors.add(aEditor);
    }

    /**
     * Creates the parent's list the first time a child is added. Adding the same child twice
     * stores it twice.
     */
    public void addChild(final FileSetEditor aParent, final ProjectComponentWithSelection aChild) {
        List<ProjectComponentWithSelection> children = fChildren.get(aParent);
        if (children == null) {
            children = new ArrayList<ProjectComponentWithSelection>();
            fChildren.put(aParent, children);
        }

        children.add(aChild);
    }

    /**
     * Does nothing for a parent with no children. An emptied list stays in the map.
     */
    public void removeChild(final FileSetEditor aParent, final ProjectComponentWithSelection aChild) {
        final List<ProjectComponentWithSelection> components = fChildren.get(aParent);
        if (components != null) {
            components.remove(aChild);
        }
    }

    public void addPeer(final ProjectComponentWithSelection aPeer) {
        fPeers.add(aPeer);
    }

    public void removePeer(final ProjectComponentWithSelection aPeer) {
        fPeers.remove(aPeer);
    }

    /**
     * Compares with equals against the editor added first, and is false when no editor has been
     * added.
     */
    public boolean isFirst(final FileSetEditor aEditor) {
        return !fEditors.isEmpty() && fEditors.get(0).equals(aEditor);
    }

    public boolean hasFocus() {
        for (final FileSetEditor editor : fEditors) {
            if (editor.hasFocus()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates each editor's selection in the order the editors were added. A file selected in
     * two editors appears twice.
     */
    public List<File> getSelectedFiles() {
        final List<File> files = new ArrayList<File>();

        for (final FileSetEditor editor : fEditors) {
            files.addAll(editor.getSelectedFiles());
        }

        return files;
    }
    
    public List<File> getSelectedOpenableFiles() {
        final List<File> selectedFiles = getSelectedFiles();

        final Iterator<File> iter = selectedFiles.iterator();
        while (iter.hasNext()) {
            File file = iter.next();
            // remove files with bin or dmg extensions
            if (file.getName().endsWith(".bin") || file.getName().endsWith(".dmg")) {
                iter.remove();
            }
        }
        
        return selectedFiles;
    }

    /**
     * Keeps only selected files that the editor's set lists among its non-subset files. Order and
     * duplicates follow the editor order, as in getSelectedFiles.
     */
    public List<File> getSelectedExplicitFiles() {
        final List<File> files = new ArrayList<File>();

        for (final FileSetEditor editor : fEditors) {
            final Set<File> nonSubsetFiles = editor.getFileSet().getNonSubsetFiles();

            for (final File file : editor.getSelectedFiles()) {
                if (nonSubsetFiles.contains(file)) {
                    files.add(file);
                }
            }
        }

        return files;
    }

    /**
     * Clears the selection everywhere except in aEditor, including the children of aEditor itself.
     */
    public void toggleSelectionInto(final FileSetEditor aEditor) {
        for (final FileSetEditor editor : fEditors) {
            if (!editor.equals(aEditor)) {
                editor.clearSelection();
            }
        }

        for (final ProjectComponentWithSelection peer : fPeers) {
            peer.clearSelection();
        }

        for (final List<ProjectComponentWithSelection> components : fChildren.values()) {
            for (final ProjectComponentWithSelection component : components) {
                component.clearSelection();
            }
        }
    }

    /**
     * The opposite case: every editor is cleared and aPeer is matched among both the peers and the
     * children.
     */
    public void toggleSelectionInto(final ProjectComponentWithSelection aPeer) {
        for (final FileSetEditor editor : fEditors) {
            editor.clearSelection();
        }

        for (final ProjectComponentWithSelection peer : fPeers) {
            if (!peer.equals(aPeer)) {
                peer.clearSelection();
            }
        }

        for (final List<ProjectComponentWithSelection> components : fChildren.values()) {
            for (final ProjectComponentWithSelection component : components) {
                if (!component.equals(aPeer)) {
                    component.clearSelection();
                }
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it while editors are added or removed.
     */
    public List<FileSetEditor> getEditors() {
        return new ArrayList<FileSetEditor>(fEditors);
    }

    public void revalidateAndRepaintAll() {
        for (final FileSetEditor editor : fEditors) {
            editor.getComponent().revalidate();
            editor.getComponent().repaint();
        }
    }
}

/*
 * Adds drag and drop of files into file set editors, moves between editors, and opening a project
 * by dropping its file. The install methods run on the event dispatch thread. Each records its
 * hookup as a SupportContext in fContexts, so uninstall and dispose can undo it by component. Drop
 * installs made repeatedly on one component merge their point predicates into a single drop
 * target. The drop listener maps the drop point to editors through those predicates, and
 * validateDrop decides which editor takes each file while showing or hiding one shared error
 * balloon. Drags out of a tree carry both the file list and a same-JVM package naming the source
 * editor, so a move can remove the files from it.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.datatransfer.MJDataFlavor;
import com.mathworks.mwswing.datatransfer.MJDragCursorUtilities;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.filesetui.FileSetEditorGroup;
import com.mathworks.project.impl.filesetui.FileSetTransferPackage;
import com.mathworks.project.impl.filesetui.FileSetTree;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.util.CollectionMap;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;
import com.mathworks.widgets.tooltip.BalloonToolTip;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public final class DataTransferSupport
{
    /**
     * The balloon showing the current drop error, with fErrorText as its message. Both are null
     * while no error is shown.
     */
    private BalloonToolTip fTip;
    private String fErrorText;
    /**
     * Each entry can undo one drag or drop install. Drop entries also hold their target map, so a
     * later install on the same component can merge it.
     */
    private final List<SupportContext> fContexts = new ArrayList<SupportContext>();

    /**
     * A flavor that passes a FileSetTransferPackage by reference within this JVM. Drags started by
     * FileSetDragListener offer it, which is what lets a drop be treated as a move.
     */
    private static final DataFlavor sFileSetEditorFlavor;
    static
    {
        try
        {
            sFileSetEditorFlavor = new DataFlavor( //
                    "application/x-java-jvm-local-objectref;class=" + FileSetTransferPackage.class.getName());
        }
        catch (ClassNotFoundException e)
        {
            // Rethrown unchecked, so class initialization fails rather than leaving the flavor
            // null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Undoes every drag and drop install and forgets them. Unlike uninstall, it runs on the
     * calling thread.
     */
    public void dispose()
    {
        for (SupportContext context : fContexts)
        {
            context.uninstall();
        }
        fContexts.clear();
    }

    public void uninstall(final Component component)
    {
        // Removes both drag and drop contexts for the component. The explicit iterator allows
        // entries to be removed while looping.
        MJUtilities.runOnEventDispatchThread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (Iterator<SupportContext> iterator = fContexts.iterator(); iterator.hasNext();)
                    {
                        SupportContext context = iterator.next();
                        if (context.getComponent().equals(component))
                        {
                            context.uninstall();
                            iterator.remove();
                        }
                    }
                }
            });
    }

    public void installDragSupport(final FileSetEditor editor, final FileSetTree tree)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                DragSource dragSource = new DragSource();
                final FileSetDragListener fileSetDragListener = new FileSetDragListener(editor, tree);
                // The recognizer starts drags on the tree's component and offers copy or move.
                // Uninstalling detaches it by clearing its component.
                final DragGestureRecognizer r = dragSource.createDefaultDragGestureRecognizer( //
                        tree.getComponent(), DnDConstants.ACTION_COPY_OR_MOVE, fileSetDragListener);
                SupportContext context = new SupportContext()
                {
                    public Component getComponent()
                    {
                        return tree.getComponent();
                    }

                    public void uninstall()
                    {
                        r.setComponent(null);
                    }

                    public Map<Predicate<Point>, List<FileSetEditor>> getTargets()
                    {
                        // Null marks this as a drag context, so installDropSupport neither merges
                        // it nor removes it.
                        return null;
                    }
                };
                fContexts.add(context);
            }
        });
    }

    public void installDropSupport(final FileSetEditor editor, final Component component)
    {
        // A predicate that accepts every point makes the whole component a drop area for the
        // single editor.
        installDropSupport(Arrays.asList(editor), component, new Predicate<Point>()
            {
                public boolean accept(Point point)
                {
                    return true;
                }
            });
    }

    public void installDropSupport(final FileSetEditor editor, final Component component,
                                   final Predicate<Point> targetPredicate)
    {
        installDropSupport(Arrays.asList(editor), component, targetPredicate);
    }

    public void installDropSupport(final FileSetEditorGroup group, final Component component,
                                   final Predicate<Point> targetPredicate)
    {
        installDropSupport(group.getEditors(), component, targetPredicate);
    }

    public void installDropSupport(final FileSetEditor editor)
    {
        // The editor's own component serves as the drop area, and all of it accepts drops.
        installDropSupport(editor, editor.getComponent(), new Predicate<Point>()
        {
            public boolean accept(Point point)
            {
                return true;
            }
        });
    }

    public void installDropToOpenSupport(final Component component)
    {
        // With no editors, the only drop this target accepts is a single project file, which is
        // opened rather than added.
        installDropSupport(new ArrayList<FileSetEditor>(0), component, new Predicate<Point>()
        {
            public boolean accept(Point point)
            {
                return true;
            }
        });
    }

    /**
     * Builds the target map for the component from the new predicate, with a copy of the editor
     * list, plus the targets of every earlier drop context on the same component. Those contexts
     * are then uninstalled and removed, so the component ends up with one tracked drop target
     * covering all the predicates.
     */
    private void installDropSupport(final List<FileSetEditor> editors, final Component component,
                                    final Predicate<Point> targetPredicate)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
            {
                public void run()
                {
                    final Map<Predicate<Point>, List<FileSetEditor>> targets =
                            new HashMap<Predicate<Point>, List<FileSetEditor>>();
                    targets.put(targetPredicate, new ArrayList<FileSetEditor>(editors));
                    for (Iterator<SupportContext> iterator = fContexts.iterator(); iterator.hasNext();)
                    {
                        SupportContext context = iterator.next();
                        if (context.getComponent().equals(component))
                        {
                            if (context.getTargets() != null)
                            {
                                targets.putAll(context.getTargets());
                                context.uninstall();
                                iterator.remove();
                            }
                        }
                    }
                    FileSetDropListener fileSetDropListener = new FileSetDropListener(targets);
                    // Replaces any drop target the component already had. Copy and move are
                    // offered at the target.
                    component.setDropTarget(new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE,
                                                           fileSetDropListener, true));
                    SupportContext context = new SupportContext()
                    {
                        public Component getComponent()
                        {
                            return component;
                        }

                        public void uninstall()
                        {
                            component.setDropTarget(null);
                        }

                        public Map<Predicate<Point>, List<FileSetEditor>> getTargets()
                        {
                            return targets;
                        }
                    };
                    fContexts.add(context);
                }
            });
    }

    /**
     * Runs later on the event dispatch thread. If the same text is already shown, nothing changes.
     * A different text first hides the old balloon and then shows a new one.
     */
    private void showError(final FileSetEditor editor, final String text)
    {
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (fErrorText != null)
                    {
                        if (!text.equals(fErrorText))
                        {
                            hideError();
                        }
                        else
                        {
                            return;
                        }
                    }
                    final MJLabel label = new MJLabel(text);
                    fErrorText = text;
                    Rectangle bounds = editor.getComponent().getBounds();
                    Frame rootFrame = (Frame) SwingUtilities.windowForComponent(editor.getComponent());
                    // Converts the editor bounds from its parent's coordinates to the frame's,
                    // then adds the frame position to get screen coordinates. Example: an editor
                    // at (10,20) in a parent at (5,30) in the frame gives (15,50); with the frame
                    // at (100,200), the result is (115,250).
                    Rectangle convertRectangle = SwingUtilities.convertRectangle(editor.getComponent().getParent(),
                                                                                 bounds, rootFrame);
                    convertRectangle.setLocation((int) (convertRectangle.getLocation().getX() + rootFrame.getX()),
                                                 (int) (convertRectangle.getLocation().getY() + rootFrame.getY()));
                    fTip =
                            new BalloonToolTip(rootFrame, label, BalloonToolTip.WEST_EAST, label.getPreferredSize(),
                                               convertRectangle);
                    // Not focusable, so showing the balloon does not take keyboard focus.
                    fTip.setFocusableWindowState(false);
                    fTip.show();
                }
            });
    }

    /**
     * Cleans up the balloon only if its dialog is still visible, but always clears both fields so
     * the next showError builds a fresh one. Does nothing when no balloon exists.
     */
    private void hideError()
    {
        if (fTip != null)
        {
            if (fTip.getDialog().isVisible())
            {
                fTip.cleanup();
            }
            fTip = null;
            fErrorText = null;
        }
    }

    /**
     * Assigns each file to the first editor, in list order, that does not already hold it and
     * whose file set accepts it. validateAdd returns null to accept, or an error text. A rejected
     * file is taken back out and its error remembered, and a file that no editor accepts is left
     * out. Example: with files a and b and editors E1 then E2, if E1 rejects a, E2 accepts a, and
     * E1 accepts b, the result is {E2: a, E1: b}.
     */
    @SuppressWarnings("unchecked")
    private CollectionMap<FileSetEditor, File> validateDrop(List<FileSetEditor> editors, File[] files)
    {
        CollectionMap<FileSetEditor, File> validDrops =
                new CollectionMap<FileSetEditor, File>(HashMap.class, HashSet.class);
        String lastErrorText = null;
        FileSetEditor lastErrorEditor = null;
        for (File file : files)
        {
            String errorText = null;
            FileSetEditor errorEditor = null;
            for (FileSetEditor editor : editors)
            {
                // Continuing rather than stopping means a file already held by this editor can
                // still be assigned to a later editor.
                if (editor.getFileSet().getFiles().contains(file))
                {
                    // File is already in file set, no need to validate or emphasize
                    continue;
                }
                validDrops.add(editor, file);
                // Validates everything assigned to this editor in this call, not just this file,
                // so the check sees the file together with the earlier ones.
                errorText = editor.getFileSet().validateAdd((Set<File>) validDrops.get(editor));
                if (errorText == null)
                {
                    // All good for this editor
                    errorText = null;
                    break;
                }
                else
                {
                    // Keep track of the error and editor, but don't break in case a later editor doesn't have an error
                    validDrops.remove(editor, file);
                    errorEditor = editor;
                }
            }
            if (errorText != null)
            {
                // Keep track of the last error so that we can use it later
                lastErrorText = errorText;
                lastErrorEditor = errorEditor;
            }
        }
        // The last file's error is shown only when no file at all was accepted. Any accepted file,
        // or no error at all, hides the balloon. Because dragOver calls this on every move, the
        // balloon tracks the result at the current pointer position.
        if (lastErrorText != null && validDrops.size() == 0)
        {
            showError(lastErrorEditor, lastErrorText);
        }
        else
        {
            hideError();
        }
        return validDrops;
    }

    /** Enumerate the contexts we are hooking into */
    private interface SupportContext
    {
        /** The component that the context is associated with */
        Component getComponent();

        /** Remove the support from this context */
        void uninstall();

        /** The targets that may be applicable in the context */
        Map<Predicate<Point>, List<FileSetEditor>> getTargets();
    }

    /**
     * The drop listener for one component. Each entry maps a point predicate to the editors that
     * receive files dropped where that predicate accepts.
     */
    private class FileSetDropListener extends DropTargetAdapter
    {
        private final Map<Predicate<Point>, List<FileSetEditor>> fTargets;

        FileSetDropListener(Map<Predicate<Point>, List<FileSetEditor>> targets)
        {
            // Copied, so the listener's map stays fixed after it is created.
            fTargets = new HashMap<Predicate<Point>, List<FileSetEditor>>(targets);
        }

        private boolean isPointInTarget(Point p)
        {
            for (Map.Entry<Predicate<Point>, List<FileSetEditor>> entry : fTargets.entrySet())
            {
                if (entry.getKey().accept(p))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the editor list of the first accepting predicate in the map's iteration order,
         * or null when no predicate accepts the point.
         */
        private List<FileSetEditor> getTargetEditors(Point p)
        {
            for (Map.Entry<Predicate<Point>, List<FileSetEditor>> entry : fTargets.entrySet())
            {
                if (entry.getKey().accept(p))
                {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public void dragEnter(DropTargetDragEvent dropTargetDragEvent)
        {
            // Delegates so that the first event over the component gets the same checks and error
            // balloon as later ones.
            dragOver(dropTargetDragEvent);
        }

        @Override
        public void dragOver(DropTargetDragEvent dropTargetDragEvent)
        {
            // Outside every predicate, the drag is rejected without touching the error balloon.
            if (!isPointInTarget(dropTargetDragEvent.getLocation()))
            {
                dropTargetDragEvent.rejectDrag();
                return;
            }

            // If the flavor is decodable we deal with it, otherwise we don't.
            if (MJDataFlavor.isDecodableFileFlavor(dropTargetDragEvent))
            {
                Transferable transferable = dropTargetDragEvent.getTransferable();
                boolean itemValid = false;
                // Off the Mac, the dragged files are decoded and checked during the drag. A single
                // project file is accepted for opening. Otherwise, at least one file must pass
                // validateDrop, which also updates the error balloon.
                if (!PlatformInfo.isMacintosh() && transferable != null)
                {
                    try
                    {
                        // Is what we are dragging acceptable?
                        File[] files = MJDataFlavor.decodeJavaFileListFlavor(transferable);
                        // A null or empty decode leaves the item invalid.
                        if (files != null && files.length > 0)
                        {
                            if (files.length == 1 && ProjectManager.isProjectFile(files[0]))
                            {
                                itemValid = true;
                            }
                            else
                            {
                                List<FileSetEditor> targetEditors = getTargetEditors(dropTargetDragEvent.getLocation());
                                if (targetEditors != null &&
                                    validateDrop(targetEditors, files).size() > 0)
                                {
                                    // There is an item we can take!
                                    itemValid = true;
                                }
                            }
                        }
                    }
                    catch (Exception doNothing)
                    {
                        // Does nothing
                    }
                }
                else
                {
                    // On the Mac, or without a transferable, accept without verification.
                    itemValid = true;
                }

                // itemValid stays false if decoding or validation threw, so such drags are
                // rejected.
                if (itemValid)
                {
                    // A drag that carries the internal package came from a file set tree, so the
                    // user's current action, which may be move, is accepted. Other sources are
                    // limited to copy.
                    if (transferable != null && unwrapTransferPackage(transferable) != null)
                    {
                        dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
                    }
                    else
                    {
                        dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                }
                else
                {
                    // This drag is not something we want, so inhibit it.
                    dropTargetDragEvent.rejectDrag();
                }
            }
        }

        @Override
        public void dragExit(DropTargetEvent dropTargetDragEvent)
        {
            // Leaving the component always clears any error balloon.
            hideError();
        }

        @Override
        public void drop(DropTargetDropEvent dropTargetDragEvent)
        {
            // Drops outside every predicate return at once, without the drop being accepted or
            // completed.
            if (!isPointInTarget(dropTargetDragEvent.getLocation()))
            {
                return;
            }
            // Uses the same action rule as dragOver: the user's action when the internal flavor is
            // present, and copy otherwise.
            dropTargetDragEvent.acceptDrop(dropTargetDragEvent.isDataFlavorSupported(sFileSetEditorFlavor)
                    ? dropTargetDragEvent.getDropAction() : DnDConstants.ACTION_COPY);
            Transferable transferable = dropTargetDragEvent.getTransferable();
            boolean success = false;
            try
            {
                // Add to the project
                if (transferable != null)
                {
                    File[] files = MJDataFlavor.decodeJavaFileListFlavor(transferable);
                    FileSetTransferPackage transferPackage = unwrapTransferPackage(transferable);
                    // A lone project file that did not come from a file set tree opens that
                    // project instead of being added.
                    if (transferPackage == null &&
                        files.length == 1 &&
                        ProjectManager.isProjectFile(files[0]))
                    {
                        DeployTool.invoke(files[0]);
                    }
                    else
                    {
                        List<FileSetEditor> targetEditors = getTargetEditors(dropTargetDragEvent.getLocation());
                        if (targetEditors == null || targetEditors.isEmpty())
                        {
                            // Returning here still runs the finally block, which reports the drop
                            // as failed.
                            return;
                        }
                        List<File> addedFiles = new ArrayList<File>();
                        // i counts the editors handled, so the last argument to addAndSelect is
                        // true only for the first. With three editors, it is true, false, false.
                        int i = 0;
                        CollectionMap<FileSetEditor, File> validDrops = validateDrop(targetEditors, files);

                        // Process the editors in order
                        for (Map.Entry<FileSetEditor, Collection<File>> editorDrop : validDrops.entrySet()) {
                            FileSetEditor editor = editorDrop.getKey();
                            File[] validFiles = editorDrop.getValue().toArray(new File[editorDrop.getValue().size()]);
                            // Editors with more than one hierarchy level get the files under an
                            // entity: the one under the drop point, or a newly added entity when
                            // there is none there.
                            if (editor.getFileSet().getDefinition().getHierarchyLevels() > 1)
                            {
                                EntityInstance entity = editor.getTargetEntity(dropTargetDragEvent.getLocation());
                                if (entity == null)
                                {
                                    entity = editor.addNewEntity(false);
                                }
                                editor.addAndSelect(entity, validFiles, i++ == 0);
                            }
                            else
                            {
                                editor.addAndSelect(validFiles, i++ == 0);
                            }
                            addedFiles.addAll(editorDrop.getValue());
                        }
                        // For a move, only the files actually added are removed from the source
                        // editor, so files no editor accepted stay where they were.
                        if (transferPackage != null &&
                            dropTargetDragEvent.getDropAction() == DnDConstants.ACTION_MOVE)
                        {
                            transferPackage.getEditor().removePaths(transferPackage.getPaths(addedFiles));
                        }
                    }
                    success = true;
                }
            }
            catch (Exception e)
            {
                // Any exception, including a failed decode, is logged, and the drop then completes
                // as failed.
                Log.logException(e);
            }
            finally
            {
                dropTargetDragEvent.dropComplete(success);
            }
        }
    }

    /**
     * Starts drags from a file set tree and keeps the drag cursor in step with the current drop
     * action.
     */
    private static class FileSetDragListener extends DragSourceAdapter implements DragGestureListener
    {
        private final FileSetTree fTree;
        private final FileSetEditor fEditor;

        FileSetDragListener(FileSetEditor editor, FileSetTree fTree)
        {
            this.fTree = fTree;
            this.fEditor = editor;
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent dragGestureEvent)
        {
            TreePath[] selection = fTree.getSelectionModel().getSelectionPaths();
            // The TreeSet sorts the files and drops duplicates. Selected nodes that are not File
            // objects are skipped.
            Set<File> fileList = new TreeSet<File>();
            if (selection != null)
            {
                for (TreePath path : selection)
                {
                    Object selectedObject = path.getLastPathComponent();
                    if (selectedObject instanceof File)
                    {
                        fileList.add((File) selectedObject);
                    }
                }
            }
            // If no files are selected, no drag starts.
            if (!fileList.isEmpty())
            {
                Transferable fileListFlavour =
                        MJDataFlavor.encodeJavaFileListFlavor(fileList.toArray(new File[fileList.size()]));
                Transferable selectedObjectFlavour = wrapTransferPackage(new FileSetTransferPackage(fEditor));
                // The file list flavor lets any drop target take the files. The package flavor
                // lets a drop in this class find the source editor for a move.
                Transferable combinedFlavor = combineFlavors(fileListFlavour, selectedObjectFlavour);
                // The drag starts with the move cursor, and this listener receives the drag source
                // events that update it.
                dragGestureEvent.startDrag(MJDragCursorUtilities.getCursor(DnDConstants.ACTION_MOVE),
                                           MJDragCursorUtilities.getMacImageToDrag(), new Point(0, 0), combinedFlavor,
                                           this);
            }
        }

        @Override
        public void dragEnter(DragSourceDragEvent dragSourceDragEvent)
        {
            // The cursor is set from the drop action reported for the current position.
            dragSourceDragEvent.getDragSourceContext().setCursor(
                                                                 MJDragCursorUtilities.getCursor(dragSourceDragEvent.getDropAction()));
        }

        @Override
        public void dragOver(DragSourceDragEvent dragSourceDragEvent)
        {
            dragSourceDragEvent.getDragSourceContext().setCursor(
                                                                 MJDragCursorUtilities.getCursor(dragSourceDragEvent.getDropAction()));
        }
    }

    /**
     * Offers the union of the flavors of the given transferables, in argument order. Data for a
     * flavor comes from the first transferable that supports it. getTransferData returns null,
     * rather than throwing, when none does.
     */
    private static Transferable combineFlavors(final Transferable... transferables)
    {
        Transferable combinedFlavor = new Transferable()
            {
                public DataFlavor[] getTransferDataFlavors()
                {
                    List<DataFlavor> flavors = new ArrayList<DataFlavor>();
                    for (Transferable transferable : transferables)
                    {
                        flavors.addAll(Arrays.<DataFlavor> asList(transferable.getTransferDataFlavors()));
                    }
                    return flavors.toArray(new DataFlavor[flavors.size()]);
                }

                public boolean isDataFlavorSupported(DataFlavor dataFlavor)
                {
                    for (Transferable transferable : transferables)
                    {
                        if (transferable.isDataFlavorSupported(dataFlavor))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException
                {
                    for (Transferable transferable : transferables)
                    {
                        if (transferable.isDataFlavorSupported(dataFlavor))
                        {
                            return transferable.getTransferData(dataFlavor);
                        }
                    }
                    return null;
                }
            };
        return combinedFlavor;
    }

    /**
     * Exposes only sFileSetEditorFlavor. getTransferData returns the package without checking
     * which flavor was requested.
     */
    public static Transferable wrapTransferPackage(final FileSetTransferPackage transferPackage)
    {
        return new Transferable()
            {
                public DataFlavor[] getTransferDataFlavors()
                {
                    return new DataFlavor[] { sFileSetEditorFlavor };
                }

                public boolean isDataFlavorSupported(DataFlavor dataFlavor)
                {
                    return dataFlavor.equals(sFileSetEditorFlavor);
                }

                public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException
                {
                    return transferPackage;
                }
            };
    }

    /**
     * Returns null when the flavor is unsupported or the data cannot be read. A combined
     * transferable that lacks the flavor also yields null, because combineFlavors returns null.
     */
    private static FileSetTransferPackage unwrapTransferPackage(Transferable transferable)
    {
        try
        {
            return (FileSetTransferPackage) transferable.getTransferData(sFileSetEditorFlavor);
        }
        catch (UnsupportedFlavorException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}

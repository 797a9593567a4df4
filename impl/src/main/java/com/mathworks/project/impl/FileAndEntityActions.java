/*
 * Each enum constant is a file-set editor action. Its configure override, run from the
 * constructor, sets applicability flags, a key binding and an optional core explorer action ID.
 * instantiate turns a constant into a Swing action tied to one editor group, whose actionPerformed
 * calls that constant's run. The open, open-outside and locate actions first call
 * checkForMissingBuildDeliverables. If every derived file exists, they convert the selection with
 * getEntries, run it through the shared ActionManager and hand the returned Status to the current
 * client's monitor.
 */
package com.mathworks.project.impl;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.matlab.api.explorer.ActionDefinition;
import com.mathworks.matlab.api.explorer.ActionInput;
import com.mathworks.matlab.api.explorer.ActionInputSource;
import com.mathworks.matlab.api.explorer.ActionProvider;
import com.mathworks.matlab.api.explorer.ActionRegistry;
import com.mathworks.matlab.api.explorer.CoreActionID;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.matlab.api.explorer.Status;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.MatlabPathModel;
import com.mathworks.mlwidgets.explorer.model.actions.ActionManager;
import com.mathworks.mlwidgets.explorer.model.actions.DefaultActionInput;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.filesetui.FileSetEditorGroup;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public enum FileAndEntityActions {

    OPEN_FILE {
        protected void configure() {
            setKeyBindingId("open-selection");
            setApplicableToDynamicFiles(false);
            setCoreActionId(CoreActionID.OPEN);
        }

        public void run(FileSetEditorGroup editorGroup) {
            if (!checkForMissingBuildDeliverables(editorGroup)) {
                // Only the openable part of the selection is passed here, while
                // OPEN_OUTSIDE_MATLAB and LOCATE_ON_DISK pass every selected file.
                final List<FileSystemEntry> sel = getEntries(editorGroup.getSelectedOpenableFiles());
                final Status status = sActionManager.run(CoreActionID.OPEN, sel);
                // The client is looked up at run time, so the status goes to whichever project
                // client is current when the action fires.
                ProjectGUI.getInstance().getCurrentClient().monitor(status);
            }
        }
    },
    OPEN_OUTSIDE_MATLAB {
        protected void configure() {
            setIsApplicableOnUnix(false);
            setCoreActionId(CoreActionID.OPEN_OUTSIDE_MATLAB);
        }

        public void run(FileSetEditorGroup editorGroup) {
            if (!checkForMissingBuildDeliverables(editorGroup)) {
                final List<FileSystemEntry> sel = getEntries(editorGroup.getSelectedFiles());
                final Status status = sActionManager.run(CoreActionID.OPEN_OUTSIDE_MATLAB, sel);
                ProjectGUI.getInstance().getCurrentClient().monitor(status);
            }
        }
    },
    REMOVE {
        protected void configure() {
            setKeyBindingId("delete-next");
            setApplicableToDynamicFiles(false);
            setApplicableToEntities(true);
        }

        public void run(FileSetEditorGroup editorGroup) {
            for (FileSetEditor fileSetEditor : editorGroup.getEditors()) {
                // Each editor removes its own selected paths from itself, so one call clears the
                // selection out of every editor in the group.
                fileSetEditor.removePaths(fileSetEditor.getSelectedPaths());
            }
        }
    },
    RENAME {
        protected void configure() {
            setKeyBindingId("rename");
            // With both file flags cleared and entities enabled, this action applies only to
            // entities.
            setApplicableToExplicitFiles(false);
            setApplicableToDynamicFiles(false);
            setApplicableToEntities(true);
        }

        // The label parameter is the name of the first child of the first root-level entity, taken
        // from the first editor whose definition has one. If editor one has no root entities and
        // editor two's first root has children, editor two's first child name is used. If no
        // editor qualifies, the label gets no parameters.
        public Object[] getLabelParameters(FileSetEditorGroup editorGroup) {
            for (FileSetEditor fileSetEditor : editorGroup.getEditors()) {
                final List<EntityDefinition> entities = fileSetEditor.getFileSet().getDefinition().getRootLevelEntities();
                if (!entities.isEmpty()) {
                    final List<EntityDefinition> children = entities.get(0).getChildren();
                    if (!children.isEmpty()) {
                        return new Object[] {children.get(0).getName()};
                    }
                }
            }
            return super.getLabelParameters(editorGroup);
        }

        public void run(FileSetEditorGroup editorGroup) {
            for (FileSetEditor fileSetEditor : editorGroup.getEditors()) {
                final List<EntityInstance> sel = fileSetEditor.getSelectedEntities();
                if (!sel.isEmpty()) {
                    // Only the first selected entity of the first editor that has a selection is
                    // renamed; the break keeps later editors from starting a second rename.
                    fileSetEditor.startRenaming(sel.get(0));
                    break;
                }
            }
        }
    },
    LOCATE_ON_DISK {
        protected void configure() {
            setIsApplicableOnUnix(false);
            setCoreActionId(CoreActionID.LOCATE_ON_DISK);
        }

        public void run(FileSetEditorGroup editorGroup) {
            if (!checkForMissingBuildDeliverables(editorGroup)) {
                final List<FileSystemEntry> sel = getEntries(editorGroup.getSelectedFiles());
                final Status status = sActionManager.run(CoreActionID.LOCATE_ON_DISK, sel);
                ProjectGUI.getInstance().getCurrentClient().monitor(status);
            }
        }
    },
    CD_TO_LOCATION {
        protected void configure() {
            setCoreActionId(CoreActionID.CD_TO_LOCATION);
        }

        public void run(FileSetEditorGroup editorGroup) {
            final List<File> files = editorGroup.getSelectedFiles();
            if (!files.isEmpty()) {
                // This sets MATLAB's current folder directly to the parent of the first selected
                // file. It does not go through the ActionManager or the missing-deliverable check.
                MatlabPath.setCWD(files.get(0).getParentFile().getAbsolutePath());
            }
        }
    };


    /**
     * Resource key built from "action." and the camel-case form of the constant name produced by
     * StringUtils; it is also used as the Swing component name.
     */
    private final String fLabelKey;

    private String fKeyBindingId;
    /**
     * Null means the action has no core explorer counterpart, and isVisible then returns true
     * without asking the manager.
     */
    private CoreActionID fCoreActionId;
    private boolean fIsApplicableToEntities;
    private boolean fIsApplicableToExplicitFiles;
    private boolean fIsApplicableToDynamicFiles;
    private boolean fIsApplicableOnUnix;

    /**
     * configure runs last, so the flags each constant sets override the defaults above; calling it
     * first would let the defaults overwrite them. It runs before the static sActionManager is
     * initialized, so configure must not use it.
     */
    private FileAndEntityActions() {
        fLabelKey = "action." + StringUtils.upperCaseToCamelCase(toString(), false);
        fIsApplicableToExplicitFiles = true;
        fIsApplicableToDynamicFiles = true;
        fIsApplicableOnUnix = true;
        configure();
    }

    protected void configure() {
    }

    protected void setCoreActionId(CoreActionID actionId) {
        fCoreActionId = actionId;
    }

    protected void setKeyBindingId(String keyBindingId) {
        fKeyBindingId = keyBindingId;
    }

    protected void setApplicableToEntities(boolean applicable) {
        fIsApplicableToEntities = applicable;
    }

    protected void setApplicableToExplicitFiles(boolean applicable) {
        fIsApplicableToExplicitFiles = applicable;
    }

    protected void setApplicableToDynamicFiles(boolean applicable) {
        fIsApplicableToDynamicFiles = applicable;
    }

    protected void setIsApplicableOnUnix(boolean b) {
        fIsApplicableOnUnix = b;
    }

    public boolean isVisible(List<File> selectedFiles) {
        // REMOVE and RENAME have no core ID and are always visible. The others ask the manager's
        // context-menu rules about the selection after converting it to entries.
        return fCoreActionId == null || sActionManager.isVisibleOnContextMenu(fCoreActionId, getEntries(selectedFiles));
    }

    public boolean isApplicableToEntities() {
        return fIsApplicableToEntities;
    }

    public boolean isApplicableToExplicitFiles() {
        return fIsApplicableToExplicitFiles;
    }

    public boolean isApplicableToDynamicFiles() {
        return fIsApplicableToDynamicFiles;
    }

    public boolean isApplicableOnCurrentPlatform() {
        // The Unix flag matters only on non-Mac Unix. Windows and Mac always return true; on other
        // Unix systems this returns true only when the flag is set, and OPEN_OUTSIDE_MATLAB and
        // LOCATE_ON_DISK clear it.
        return !PlatformInfo.isUnix() || PlatformInfo.isMacintosh() || fIsApplicableOnUnix;
    }

    public MJAbstractAction instantiate(final FileSetEditorGroup editorGroup) {
        // The localized pattern is filled with getLabelParameters, which supplies a value only for
        // RENAME; every other constant formats with an empty array.
        final String label = MessageFormat.format(BuiltInResources.getString(fLabelKey), getLabelParameters(editorGroup));
        final MJAbstractAction action = new MJAbstractAction(label) {
            public void actionPerformed(ActionEvent actionEvent) {
                FileAndEntityActions.this.run(editorGroup);
            }
        };
        action.setComponentName(fLabelKey);

        if (fKeyBindingId != null) {
            // Only constants with a key binding ID are bound: OPEN_FILE, REMOVE and RENAME.
            ProjectKeyBindings.bind(fKeyBindingId, action, editorGroup);
        }

        // Use the formatted label as the action's name as well.
        action.setName(label);

        return action;
    }

    protected Object[] getLabelParameters(FileSetEditorGroup editorGroup) {
        return new Object[0];
    }

    public abstract void run(FileSetEditorGroup editorGroup);

    /**
     * Installs the key handling of these actions; called when a project client becomes current.
     */
    public static void installActionManager() {
        ProjectKeyBindings.install();
    }

    /**
     * Removes the key handling of these actions; called when the project client is closed.
     */
    public static void uninstallActionManager() {
        ProjectKeyBindings.uninstall();
    }

    /**
     * One manager is shared by all constants and editor groups. The "Explorer" name and the list
     * of core IDs are handed to the ActionManager constructor.
     */
    private static final ActionManager sActionManager = new ActionManager(
            "Explorer", new InputSource(), getActionProviders(), false, false,
            new Object[] { CoreActionID.OPEN, CoreActionID.LOCATE_ON_DISK, CoreActionID.OPEN_OUTSIDE_MATLAB }
    );

    /**
     * The first provider applies to every entry. It enables CD_TO_LOCATION only when no current
     * folder is known, or when the first selected entry's parent differs from MATLAB's current
     * folder. Registry providers are appended after it.
     */
    static List<ActionProvider> getActionProviders() {
        final List<ActionProvider> providers = new ArrayList<>();
        providers.add(new ActionProvider() {
            public boolean isApplicable(FileSystemEntry fileSystemEntry) {
                return true;
            }

            public void configureActions(ActionRegistry actionRegistry) {
                actionRegistry.getAction(CoreActionID.CD_TO_LOCATION)
                        .setEnabled(new Predicate<ActionInput>() {
                            public boolean accept(final ActionInput inputs) {
                                final FileLocation currentFolder = MatlabPathModel.getInstance().getCurrentFolder();
                                return currentFolder == null ||
                                        !((FileSystemEntry) inputs.getSelection().get(0)).getLocation()
                                                .getParent().equals(currentFolder);
                            }
                        });
            }
        });
        providers.addAll(ExplorerExtensionRegistry.getInstance().getActionProviders());
        return providers;
    }

    /**
     * A file whose entry lookup throws IOException is logged and skipped, so the result can be
     * shorter than the input; an empty input gives an empty list.
     */
    private static List<FileSystemEntry> getEntries(List<File> files) {
        final List<FileSystemEntry> list = new ArrayList<>();
        for (final File file : files) {
            try {
                list.add(RealFileSystem.getInstance().getEntry(new FileLocation(file)));
            }
            catch (IOException e) {
                Log.logException(e);
            }
        }
        return list;
    }

    /**
     * Input source for the shared manager, always tied to the current client's component.
     * getCurrentInput reports no files and change listeners are not kept, so selections reach the
     * manager only through the lists passed to run.
     */
    private static class InputSource implements ActionInputSource {

        public JComponent getDefaultComponent() {
            return ProjectGUI.getInstance().getCurrentClient().getComponent();
        }

        public ActionInput getCurrentInput() {
            return new DefaultActionInput(getDefaultComponent(), new File[0]);
        }

        public ActionInput createInput(List<FileSystemEntry> list) {
            return new DefaultActionInput(getDefaultComponent(),
                                          ExplorerExtensionRegistry.getInstance(), list);
        }

        public void addInputChangeListener(ChangeListener changeListener) {
        }

        public void removeInputChangeListener(ChangeListener changeListener) {
        }

        public boolean prepareToShowContextMenu(JComponent component, MouseEvent mouseEvent) {
            return true;
        }

        /**
         * Statuses of actions the manager performs on its own also go to the current client's
         * monitor.
         */
        public void notifyActionPerformed(ActionDefinition actionDefinition, Status status) {
            ProjectGUI.getInstance().getCurrentClient().monitor(status);
        }
    }

    /**
     * Derived files are the selected files minus the explicit ones. At the first derived file
     * missing on disk, an error dialog names it and true is returned, so the caller skips its
     * action. Selecting explicit a.m and a missing derived out.exe shows the dialog for out.exe.
     * The result is false when every derived file exists or none is selected.
     */
    private static boolean checkForMissingBuildDeliverables(FileSetEditorGroup editorGroup) {
        final List<File> explicitFiles = editorGroup.getSelectedExplicitFiles();
        final Set<File> derivedFiles = new HashSet<>();
        derivedFiles.addAll(editorGroup.getSelectedFiles());
        derivedFiles.removeAll(explicitFiles);

        for (File file : derivedFiles) {
            if (!file.exists()) {
                MJOptionPane.showMessageDialog(ProjectGUI.getInstance().getCurrentClient().getComponent(),
                        MessageFormat.format(BuiltInResources.getString("error.action.missing.build.deliverable"), file.getName()),
                        BuiltInResources.getString("error.action.title"),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                return true;
            }
        }
        return false;
    }
}

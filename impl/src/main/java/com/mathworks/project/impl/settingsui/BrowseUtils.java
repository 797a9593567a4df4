/*
 * Opens file and folder choosers for settings editors, using either the platform chooser or, when
 * DeployToolTestUtils reports that simple file dialogs are in use, the simple chooser from that
 * class. browseFile returns the chosen files directly, while browseFolder hands one chosen folder
 * to a callback and then runs an optional follow-up action. Both start in a folder derived from
 * the given file and fall back to MATLAB's current directory when that folder is unusable.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJFileChooserPerPlatform;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DeployToolTestUtils;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class BrowseUtils {

    /**
     * Holds static helpers only, so no instances are created.
     */
    private BrowseUtils() {
    }

    /**
     * Returns null unless the dialog is approved. In single-select mode it returns a one-element
     * array.
     */
    public static File[] browseFile(Component parentComponent, boolean multiSelect, File currentSelectionFile,
            List<FileSetFilter> filters) {
        File[] returnValue;
        if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
            // In simple-dialog mode the array comes straight from the simple chooser, so neither
            // the filters nor the one-element single-select shape are applied here.
            returnValue = DeployToolTestUtils.showSimpleFileChooser();
        } else {
            MJFileChooserPerPlatform chooser = new MJFileChooserPerPlatform();

            // Filters are registered in list order, and index 0 makes the first one active; with
            // an empty list the chooser keeps its default filter.
            for (FileSetFilter selectedFilter : filters) {
                chooser.addChoosableFileFilter(selectedFilter);
            }

            if (!filters.isEmpty()) {
                chooser.setFileFilterIndex(0);
            }
            // The chooser opens in the folder holding the current selection, e.g. /a/b/c.m opens
            // /a/b; a null file, a file with no parent, or a parent that no longer exists all fall
            // back to MATLAB's current directory.
            File path = currentSelectionFile == null ? null : currentSelectionFile.getParentFile();
            if (path != null && path.exists()) {
                chooser.setCurrentDirectory(path);
            } else {
                chooser.setCurrentDirectory(MatlabPath.getCurrentDirectory());
            }
            chooser.setSelectedFile(currentSelectionFile);
            chooser.setMultiSelectionEnabled(multiSelect);
            // The outcome is read afterwards through getState rather than from this call's return
            // value.
            chooser.showOpenDialog(SwingUtilities.windowForComponent(parentComponent));
            // Only an approved chooser counts as a selection.
            if (chooser.getState() == JFileChooser.APPROVE_OPTION) {
                // Single-select results are wrapped in a one-element array so callers can handle
                // both modes the same way.
                returnValue = multiSelect ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
            } else {
                returnValue = null;
            }
        }
        return returnValue;
    }

    /**
     * Open a folder browser.
     *
     * @param parentComponent
     *            The parent component for the dialog.
     * @param currentFolder
     *            The folder to set as default selection, or null if a generic
     *            default selection should be made.
     * @param userSelectionCallback
     *            The logic to perform when a folder is selected.
     */
    public static void browseFolder(Component parentComponent, File currentFolder,
            ParameterRunnable<File> userSelectionCallback) {
        // Passes a null follow-up, so nothing runs after the dialog closes.
        browseFolder(parentComponent, currentFolder, userSelectionCallback, null);
    }

    public static void browseFolder(Component parentComponent, File currentFolder,
            ParameterRunnable<File> userSelectionCallback, Runnable afterClosingCode) {
        if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
            File[] files = DeployToolTestUtils.showSimpleFileChooser();
            if (files != null) {
                // Exactly one folder is accepted: a cancelled dialog returns null and calls
                // nothing, while two or more entries throw before the follow-up runs.
                if (files.length == 1) {
                    userSelectionCallback.run(files[0]);
                } else {
                    throw new IllegalStateException("Only one directory can be selected at once here");
                }
            }
            // The follow-up runs whether or not a folder was chosen.
            if (afterClosingCode != null) {
                afterClosingCode.run();
            }
        } else {
            File defaultFolder = currentFolder;
            // Falls back to MATLAB's current directory when the given folder is null, missing or a
            // plain file.
            if (defaultFolder == null || !defaultFolder.exists() || !defaultFolder.isDirectory()) {
                defaultFolder = MatlabPath.getCurrentDirectory();
            }

            String dialogTitle = BuiltInResources.getString("settings.folderbrowse.prompt");

            // Non-Windows platforms use the folder chooser's own title
            if (!PlatformInfo.isWindows()) {
                dialogTitle = MJUtilities.intlString("dialog.MJFolderChooser.Title");
            }

            MJFileChooserPerPlatform promptDialog = new MJFileChooserPerPlatform();

            promptDialog.setDialogTitle(dialogTitle);
            // The fallback directory is not checked above, so it is checked here; if it fails too,
            // the chooser keeps its own starting folder.
            if (defaultFolder.exists() && defaultFolder.isDirectory()) {
                promptDialog.setCurrentDirectory(defaultFolder); // Sets
                                                                 // currently
                                                                 // selected
                                                                 // folder
            }
            promptDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            promptDialog.showOpenDialog(SwingUtilities.windowForComponent(parentComponent));
            // The callback fires only on approval; a cancelled dialog skips it.
            if (promptDialog.getState() == JFileChooser.APPROVE_OPTION) {
                userSelectionCallback.run(promptDialog.getSelectedFile());
            }
            // As in simple mode, the follow-up runs after every close, approved or not.
            if (afterClosingCode != null) {
                afterClosingCode.run();
            }
        }
    }

}

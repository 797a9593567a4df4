package com.mathworks.project.impl.model;

import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DefaultFilesetValidator extends FilesetValidator {

    public DefaultFilesetValidator(FilesetErrorHandler errorHandler) {
        super(errorHandler);
    }

    public DefaultFilesetValidator() {
        super(null);
    }

    /**
     * Check for invalid files in the fileset. If found, they are shown
     * to the user; in any case they are passed on to the listeners.
     */
    @Override
    public void determineInvalidFiles(FileSetInstance fileset) {
        // Every file currently in the fileset is rechecked, not just the newly added ones.
        Set<File> invalidFiles = validateFilesAgainstDefinition(fileset, fileset.getFiles());
        if (!invalidFiles.isEmpty()) {
            // The dialog is modal, so this call blocks until the user dismisses it.
            showErrorsAgainstDefinition(invalidFiles);
        }
        // Fired even when the set is empty, so listeners always get postActionForInvalidFiles,
        // possibly with no files.
        firePostActionForInvalidFiles(invalidFiles);
    }

    @Override
    public void cancel() {
        //The default validator has no background thread to be cancelled
    }

    protected static Set<File> validateFilesAgainstDefinition(FileSetInstance fileset, Collection<File> files) {
        Set<File> invalidFiles = new HashSet<File>();
        // A null or empty input yields an empty, mutable set.
        if (files != null && files.size() > 0) {
            for (File currFile : files) {
                if (!isValidFile(fileset, currFile)) {
                    invalidFiles.add(currFile);
                }
            }
        }
        return invalidFiles;
    }

    protected static Set<File> validateFilesAgainstDefinition(FileSetInstance fileset, File[] files) {
        return validateFilesAgainstDefinition(fileset, Arrays.asList(files));
    }

    protected static boolean isValidFile(FileSetInstance fileset, File file) {
        return fileset.getDefinition().allow(file);
    }

    /**
     * Inform the user which files are not part of the filesetDef of the fileset
     * and therefore cannot be added.
     *
     * @param invalidFiles - the invalid files.
     */
    protected static void showErrorsAgainstDefinition(Set<File> invalidFiles) {
        // Paths are joined by newlines with no trailing one; for example, two files give "a\nb".
        // Their order follows HashSet iteration and is unspecified.
        StringBuilder sb = new StringBuilder("");
        for (File currFile : invalidFiles) {
            if (sb.toString().isEmpty()) {
                sb.append(currFile.getAbsolutePath());
            } else {
                sb.append("\n").append(currFile.getAbsolutePath());
            }
        }
        // The resource text is prefixed directly to the path list. With a null parent, the dialog
        // is not tied to any window.
        MJOptionPane.showMessageDialog(null, BuiltInResources.getString("error.invalid.files") + sb, BuiltInResources.getString("error.addfiles.title"), MJOptionPane.WARNING_MESSAGE);
    }

}

/*
 * Checks a typed project name and returns a validity with help text: blank names and names with
 * bad characters are invalid, while a name whose .prj file already exists in the target folder
 * only earns a warning. The folder comes from a supplied provider, or from the parent of the
 * current project file. That current file is the one existing file that doesn't count as a clash.
 */
package com.mathworks.project.impl;

import com.mathworks.mlwidgets.util.UIFileUtils;
import com.mathworks.mwswing.validation.Validatable;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.widgets.ValidatableWithHelp;
import com.mathworks.widgets.ValidityWithHelp;

import java.io.File;
import java.util.Locale;

public final class ProjectNameValidator implements ValidatableWithHelp {

    private final ReturnRunnable<File> fLocationProvider;
    private final File fCurrentFile;


    public ProjectNameValidator(final ReturnRunnable<File> locationProvider) {
        fCurrentFile = null;
        fLocationProvider = locationProvider;
    }

    /**
     * Used when renaming an existing project: the folder checked is the file's own parent, and
     * that file itself is exempt from the exists warning.
     */
    public ProjectNameValidator(final File currentFile) {
        fCurrentFile = currentFile;
        fLocationProvider = new ReturnRunnable<File>() {
            public File run() {
                return fCurrentFile.getParentFile();
            }
        };
    }

    public ValidityWithHelp getValidity(final String text) {
        // Surrounding spaces are ignored, so "  " counts as blank and " a " is checked as "a".
        final String trimmed = text.trim();

        if (trimmed.length() == 0) {
            return getValidityWhenBlank();
        }

        final String invalidMessage = UIFileUtils.validateNameChars(trimmed);
        if (invalidMessage != null) {
            return new ValidityWithHelp(Validity.INVALID, invalidMessage);
        }

        String name = trimmed;
        // The check ignores case: "demo.PRJ" is kept as is, while "demo" becomes "demo.prj".
        if (!name.toLowerCase(Locale.ENGLISH).endsWith(".prj".toLowerCase(Locale.ENGLISH))) {
            name += ".prj";
        }

        final File newFile = new File(fLocationProvider.run(), name);

        // A clash is only a warning, so the name can still be accepted.
        if (newFile.exists() && (fCurrentFile == null || !newFile.equals(fCurrentFile))) {
            return new ValidityWithHelp(Validity.WARNING, BuiltInResources.getString("warningtip.name.exists"));
        } else {
            return new ValidityWithHelp(Validity.VALID);
        }
    }

    /**
     * Adapts to the plain Validatable interface, keeping the same checks but dropping the help
     * text.
     */
    public Validatable withoutHelp() {
        return new Validatable() {
            public Validity validateText(String text) {
                return getValidity(text).getValidity();
            }

            public Validity getValidityWhenBlank() {
                return ProjectNameValidator.this.getValidityWhenBlank().getValidity();
            }
        };
    }

    public ValidityWithHelp getValidityWhenBlank() {
        return new ValidityWithHelp(Validity.INVALID, BuiltInResources.getString("errortip.name.blank"));
    }

}

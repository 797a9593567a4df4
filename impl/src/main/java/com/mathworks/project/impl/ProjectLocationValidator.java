package com.mathworks.project.impl;

import com.mathworks.mlwidgets.util.UIFileUtils;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.widgets.ValidatableWithHelp;
import com.mathworks.widgets.ValidityWithHelp;

import java.io.File;

/**
 * Checks a typed project location: blank, relative, bad characters or an existing file are
 * INVALID, a folder that does not exist yet is only a WARNING (it is made when the project is
 * created), an existing folder is VALID.
 */
public final class ProjectLocationValidator implements ValidatableWithHelp {

    public ValidityWithHelp getValidity(final String text) {
        final String trimmed = text.trim();

        if (trimmed.length() == 0) {
            return getValidityWhenBlank();
        }

        final File location = new File(trimmed);
        if (!location.isAbsolute()) {
            return new ValidityWithHelp(Validity.INVALID, BuiltInResources.getString("errortip.location.relative"));
        }

        // Each folder name below the root must be a valid name.
        for (File folder = location; folder.getParentFile() != null; folder = folder.getParentFile()) {
            final String invalidMessage = UIFileUtils.validateNameChars(folder.getName());
            if (invalidMessage != null) {
                return new ValidityWithHelp(Validity.INVALID, invalidMessage);
            }
        }

        if (location.exists() && !location.isDirectory()) {
            return new ValidityWithHelp(Validity.INVALID, BuiltInResources.getString("errortip.location.notfolder"));
        } else if (!location.exists()) {
            return new ValidityWithHelp(Validity.WARNING, BuiltInResources.getString("warningtip.location.nonexistent"));
        } else {
            return new ValidityWithHelp(Validity.VALID);
        }
    }

    public ValidityWithHelp getValidityWhenBlank() {
        return new ValidityWithHelp(Validity.INVALID, BuiltInResources.getString("errortip.location.blank"));
    }

}

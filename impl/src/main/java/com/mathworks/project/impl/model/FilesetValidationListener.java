/*
 * Callback that is passed the file collection a validator reports through
 * firePostActionForInvalidFiles.
 */
package com.mathworks.project.impl.model;

import java.io.File;
import java.util.Collection;

public interface FilesetValidationListener {
    void postActionForInvalidFiles(Collection<File> collection);
}

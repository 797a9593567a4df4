/*
 * Read access to a file set's files and its current count.
 */
package com.mathworks.project.api;

import java.io.File;
import java.util.Set;

public interface ReadableFileSet {
    Set<File> getFiles();

    int getCurrentCount();
}

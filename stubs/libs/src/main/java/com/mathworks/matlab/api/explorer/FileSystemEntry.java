/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): a file or folder of a file system. */
package com.mathworks.matlab.api.explorer;

public interface FileSystemEntry {
    FileLocation getLocation();

    /**
     * Whether the entry is a file or folder on disk.
     */
    boolean isReal();

    boolean isFolder();

    String getName();
}

/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the absolute location of a file or folder. */
package com.mathworks.matlab.api.explorer;

import java.io.File;

public class FileLocation {
    private final File fFile;

    public FileLocation(File file) {
        fFile = file.getAbsoluteFile();
    }

    public FileLocation(String path) {
        this(new File(path));
    }

    public File toFile() {
        return fFile;
    }

    /**
     * The folder holding this location; null for a root.
     */
    public FileLocation getParent() {
        File parent = fFile.getParentFile();
        return parent != null ? new FileLocation(parent) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileLocation && fFile.equals(((FileLocation) o).fFile);
    }

    @Override
    public int hashCode() {
        return fFile.hashCode();
    }

    @Override
    public String toString() {
        return fFile.getPath();
    }
}

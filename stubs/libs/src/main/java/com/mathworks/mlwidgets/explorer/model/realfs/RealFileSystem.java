/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model.realfs): the file system on disk. */
package com.mathworks.mlwidgets.explorer.model.realfs;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class RealFileSystem {
    private static final RealFileSystem sInstance = new RealFileSystem();

    private RealFileSystem() {
    }

    public static RealFileSystem getInstance() {
        return sInstance;
    }

    /**
     * The entry of an existing file or folder.
     */
    public FileSystemEntry getEntry(final FileLocation location) throws IOException {
        final File file = location.toFile();
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new FileSystemEntry() {
            public FileLocation getLocation() {
                return location;
            }

            public boolean isReal() {
                return true;
            }

            public boolean isFolder() {
                return file.isDirectory();
            }

            public String getName() {
                return file.getName();
            }

            @Override
            public String toString() {
                return file.getPath();
            }
        };
    }
}

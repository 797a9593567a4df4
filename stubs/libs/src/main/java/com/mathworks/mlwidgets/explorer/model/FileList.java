/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model): the entries of one folder, read when asked; none when the folder does not exist. */
package com.mathworks.mlwidgets.explorer.model;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FileList {
    private final RealFileSystem fFileSystem;
    private final FileLocation fFolder;

    public FileList(RealFileSystem fileSystem, FileLocation folder) {
        fFileSystem = fileSystem;
        fFolder = folder;
    }

    public List<FileSystemEntry> getEntries() {
        List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
        File[] files = fFolder.toFile().listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    entries.add(fFileSystem.getEntry(new FileLocation(file)));
                } catch (IOException e) {
                    // Gone while being listed.
                }
            }
        }
        return entries;
    }
}

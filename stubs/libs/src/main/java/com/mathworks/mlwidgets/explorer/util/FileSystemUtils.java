/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.util): reading files and listing folders. */
package com.mathworks.mlwidgets.explorer.util;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.FileList;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileSystemUtils {
    private FileSystemUtils() {
    }

    /**
     * The entries of the folder; a folder that does not exist has none.
     */
    public static FileList getNonStrictList(RealFileSystem fileSystem, FileLocation folder) {
        return new FileList(fileSystem, folder);
    }

    public static String readText(FileSystemEntry entry) throws IOException {
        return readText(entry, StandardCharsets.UTF_8.name());
    }

    public static String readText(FileSystemEntry entry, String charset) throws IOException {
        return new String(Files.readAllBytes(entry.getLocation().toFile().toPath()), Charset.forName(charset));
    }
}

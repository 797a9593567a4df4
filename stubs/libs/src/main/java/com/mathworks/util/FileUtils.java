/* Stand-in for the maker's utility library (com.mathworks.util): file naming and comparison helpers. */
package com.mathworks.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The first of base+ext, base1+ext, base2+ext, ... that does not exist in dir.
     */
    public static File getNextNamedFile(File dir, String base, String ext) {
        return getNextFile(dir, base, ext, new FileFilter[0]);
    }

    /**
     * As getNextNamedFile with the base name "untitled"; a name is also taken when a file in dir
     * that one of the filters accepts has the same name without its extension.
     */
    public static File getNextUntitledFile(File dir, String ext, FileFilter[] filters) {
        return getNextFile(dir, "untitled", ext, filters);
    }

    private static File getNextFile(File dir, String base, String ext, FileFilter[] filters) {
        for (int i = 0; ; i++) {
            String name = base + (i == 0 ? "" : String.valueOf(i));
            File file = new File(dir, name + ext);
            if (!file.exists() && !isTaken(dir, name, filters)) {
                return file;
            }
        }
    }

    private static boolean isTaken(File dir, String name, FileFilter[] filters) {
        for (FileFilter filter : filters) {
            File[] files = dir.listFiles(filter);
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    int dot = fileName.lastIndexOf('.');
                    if ((dot < 0 ? fileName : fileName.substring(0, dot)).equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean areFilesTheSame(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    public static File createUniqueTempDir(boolean deleteOnExit) throws IOException {
        File dir = Files.createTempDirectory("tmp").toFile();
        if (deleteOnExit) {
            dir.deleteOnExit();
        }
        return dir;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}

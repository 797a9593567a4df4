/*
 * Stand-in for the host program's path service (com.mathworks.jmi): the host's current folder,
 * starting as this program's working folder, and its search path: the folders added with prepend,
 * then the folders of <host root>/toolbox (packages, class and private folders excluded). The engine
 * runs every request in this folder with this path.
 */
package com.mathworks.jmi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MatlabPath {
    private static volatile String sCwd = new File(System.getProperty("user.dir")).getAbsolutePath();
    private static final List<File> sEntries = new ArrayList<File>();
    private static List<File> sToolboxFolders;

    private MatlabPath() {
    }

    public static File getCurrentDirectory() {
        return new File(sCwd);
    }

    public static String getCWD() {
        return sCwd;
    }

    public static void setCWD(String dir) {
        sCwd = new File(dir).getAbsolutePath();
    }

    /**
     * The folders searched for host functions: the current folder, then the path.
     */
    public static List<File> getSearchPathFiles() {
        List<File> files = new ArrayList<File>();
        files.add(getCurrentDirectory());
        files.addAll(getPathFiles());
        return files;
    }

    public static List<File> getPathFiles() {
        List<File> files;
        synchronized (sEntries) {
            files = new ArrayList<File>(sEntries);
        }
        files.addAll(getToolboxFolders());
        return files;
    }

    private static synchronized List<File> getToolboxFolders() {
        if (sToolboxFolders == null) {
            sToolboxFolders = new ArrayList<File>();
            addFolders(new File(Matlab.matlabRoot(), "toolbox"), sToolboxFolders);
        }
        return sToolboxFolders;
    }

    private static void addFolders(File folder, List<File> folders) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        folders.add(folder);
        for (File child : children) {
            if (child.isDirectory() && !isSpecial(child)) {
                addFolders(child, folders);
            }
        }
    }

    private static boolean isSpecial(File folder) {
        String name = folder.getName();
        return name.startsWith("+") || name.startsWith("@") || name.equals("private");
    }

    /**
     * The folder itself, or for a package, class or private folder the first folder above it that
     * is none of these (those cannot be on the path).
     */
    public static String getValidPathEntryParent(String dir) {
        File folder = new File(dir).getAbsoluteFile();
        while (folder.getParentFile() != null && isSpecial(folder)) {
            folder = folder.getParentFile();
        }
        return folder.getPath();
    }

    /**
     * Puts the folder first on the path, then reports status 0 to the observer on a worker thread.
     */
    public static void prepend(String dir, final CompletionObserver observer) {
        File folder = new File(dir).getAbsoluteFile();
        synchronized (sEntries) {
            sEntries.remove(folder);
            sEntries.add(0, folder);
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                observer.completed(0, null);
            }
        }, "Path change");
        thread.setDaemon(true);
        thread.start();
    }
}

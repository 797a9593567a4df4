package com.mathworks.project.impl.util;

import com.mathworks.util.PlatformInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class SystemCommands {
    private SystemCommands() {
    }

    public static void openFileBrowser(File fileToSelect, final boolean select) throws IOException {
        // Open a system file manager window, highlighting the desired file.
        String cmd = "explorer.exe ";
        if (select) {
            cmd += " /select,";
        }
        // exec returns once explorer starts, so only a failure to launch falls through to the
        // Desktop fallback.
        if (PlatformInfo.isWindows()) {
            try {
                Runtime.getRuntime().exec(cmd + "\"" + fileToSelect + "\"");
                return;
            } catch (final IOException ioe) {
                // System will fall through to java implementation
            }
        }

        // Don't know how to get OS dependent highlight. Try Desktop API as
        // fall back
        final String parent = fileToSelect.getParentFile().getCanonicalPath();
        // A UNC parent, starting with two backslashes, is browsed through a file URI; other
        // parents are opened as directories. Either way the parent folder is shown without
        // highlighting the file.
        if (parent.startsWith("\\\\")) { //$NON-NLS-1$
            URI uri = URI.create("file:///" + new File(parent).toURI().getRawPath());
            Desktop.getDesktop().browse(uri);
        } else {
            Desktop.getDesktop().open(new File(parent));
        }
    }

    /**
     * Waits for the process to exit, closes its streams and returns its exit code.
     */
    public static int waitFor(Process process) throws IOException, InterruptedException {
        try {
            return process.waitFor();
        } finally {
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
        }
    }

    public static void copy(File srcFile, File destFile) throws IOException, InterruptedException {
        String ultimateDestPath = destFile.getAbsolutePath();

        // A missing source counts as a file, not a directory.
        boolean isDir = srcFile.exists() && srcFile.isDirectory();

        String[] cmd;
        if (PlatformInfo.isWindows()) {
            // Array sizes match the argument counts exactly. cmd.exe, /C, xcopy and four switches
            // plus two paths make 9, and cmd.exe, /C, copy plus two paths make 5. cp, its flag and
            // two paths make 4, and cp with two paths makes 3. Adding an argument needs a larger
            // array.
            cmd = new String[isDir ? 9 : 5];
        } else {
            cmd = new String[isDir ? 4 : 3];
        }

        int index = 0;
        if (PlatformInfo.isWindows()) {
            cmd[index++] = "cmd.exe"; //$NON-NLS-1$
            cmd[index++] = "/C"; //$NON-NLS-1$

            if (isDir) {
                // xcopy will copy files and directories from the string to
                // the destination.
                cmd[index++] = "xcopy"; //$NON-NLS-1$
                // s copies directories and subdirectories, except empty ones.
                cmd[index++] = "/s"; //$NON-NLS-1$
                // i assumes that the destination is a directory, and creates
                // one if it does not exist.
                cmd[index++] = "/i"; //$NON-NLS-1$
                // q does not display file names while copying.
                cmd[index++] = "/q"; //$NON-NLS-1$
                // y suppresses the confirmation in the case of an overwrite.
                cmd[index++] = "/y"; //$NON-NLS-1$
            } else {
                // copy will copy a file from the string to the destination.
                cmd[index++] = "copy"; //$NON-NLS-1$
            }
        } else {
            // cp is basic unix copy
            cmd[index++] = "cp"; //$NON-NLS-1$
            // r copies directories and subdirectories.
            if (isDir) {
                // Directories are copied into the destination's parent directory.
                ultimateDestPath = destFile.getParentFile().getAbsolutePath();
                // The copy lands in destFile's parent under the source directory's own name.
                if (PlatformInfo.isIntelMac64()) {
                    // -H Symbolic links specified on the command line shall
                    // be followed. Symbolic links encountered in the tree
                    // traversal shall not be followed.
                    cmd[index++] = "-RH"; //$NON-NLS-1$
                } else {
                    cmd[index++] = "-r"; //$NON-NLS-1$
                }
            }
        }

        final String requiredQuote;
        // cmd.exe /C reads its arguments again as one command line, so Windows paths are quoted
        // against spaces. Elsewhere each array element reaches cp as a single argument and needs
        // no quotes.
        if (PlatformInfo.isWindows()) {
            requiredQuote = "\"";
        } else {
            requiredQuote = "";
        }

        cmd[index++] = requiredQuote + srcFile.getAbsolutePath() + requiredQuote;
        cmd[index] = requiredQuote + ultimateDestPath + requiredQuote;

        // This blocks until the copy finishes; a nonzero exit code throws.
        int exitCode = waitFor(Runtime.getRuntime().exec(cmd));
        if (exitCode != 0) {
            throw new IOException("Copy failed with exit code " + exitCode);
        }
    }
}

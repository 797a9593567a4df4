/*
 * Copies a file or directory by running the operating system's copy tool. Source, destination and
 * an optional flag come from XML attributes when the object is built. execute treats copying a
 * path onto itself as already done and lets a missing optional source pass. Otherwise it deletes
 * any existing destination and then runs copy or xcopy on Windows, or cp elsewhere, and reports
 * the exit code through the status.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.util.SystemCommands;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CopyCommand implements Command {

    private final File fSource;
    private final File fDestination;
    private final String fLabel;
    private final boolean fOptional;

    public CopyCommand(String xmlIn) {

        XmlReader reader;
        try {
            reader = XmlApi.getInstance().read(xmlIn);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid command XML: " + xmlIn, e);
        }

        // The src and dest attributes are both read without checks; each becomes a File.
        fSource = new File(reader.readAttribute("src"));
        fDestination = new File(reader.readAttribute("dest"));
        // When source and destination are the same File, the label is empty.
        fLabel = fSource.equals(fDestination) ? "" : "copy '" + fSource.getAbsolutePath() + "' '" + fDestination.getAbsolutePath() + "'";
        // Only the exact text "true" makes the copy optional; any other value, or none, makes a
        // missing source an error.
        fOptional = reader.readAttribute("optional") != null && reader.readAttribute("optional").equals("true");
    }

    public void execute(CommandStatus status) {
        if (fSource.equals(fDestination)) {
            status.finished();
            return;
        }

        // A missing source finishes quietly when optional and fails with a message otherwise.
        if (!fSource.exists()) {
            if (fOptional) {
                status.finished();
            } else {
                status.printErrorLine("Source file does not exist: '" + fSource.getAbsolutePath() + "'");
                status.failed(new CommandExecutionException(this));
            }
            return;
        }

        try {
            // A false result means removing the destination failed, and removeDestination has
            // already marked the status failed, so nothing else is reported.
            boolean canceled = !removeDestination(status);
            if (!canceled) {
                String destinationPath = fDestination.getAbsolutePath();
                // True for any existing directory, even an empty one.
                boolean sourceIsNonEmptyDir = fSource.exists() && fSource.isDirectory();
                
                // The array length is exactly the argument count: Windows copy is 5 (cmd.exe, /C,
                // copy, src, dest), xcopy is 9 with its four switches, cp is 3, or 4 with a
                // recursive flag.
                String[] copyCmd = new String[PlatformInfo.isWindows() ? (sourceIsNonEmptyDir ? 9 : 5) : (sourceIsNonEmptyDir ? 4 : 3)];
                int cmdIndex = 0;

                if (PlatformInfo.isWindows()) {
                    copyCmd[cmdIndex++] = "cmd.exe";
                    copyCmd[cmdIndex++] = "/C";
                    if (!sourceIsNonEmptyDir) {
                        copyCmd[cmdIndex++] = "copy";
                    } else { // xcopy uses different syntax
                        copyCmd[cmdIndex++] = "xcopy";
                        copyCmd[cmdIndex++] = "/s";
                        copyCmd[cmdIndex++] = "/i";
                        copyCmd[cmdIndex++] = "/q";
                        copyCmd[cmdIndex++] = "/y";
                    }
                } else {
                    copyCmd[cmdIndex++] = "cp";
                    if (sourceIsNonEmptyDir) {
                        // The old destination was removed, so cp creates dest as the copy of the
                        // directory.
                        if (PlatformInfo.isIntelMac64()) {
                            // 64-bit Intel Macs use -RH in place of -r for a recursive copy.
                            copyCmd[cmdIndex++] = "-RH";
                        } else {
                            copyCmd[cmdIndex++] = "-r";
                        }
                    }
                }

                // Only on Windows are the paths wrapped in quotes, because exec gets a separate
                // array element for each argument.
                final String quote = PlatformInfo.isWindows() ? "\"" : "";
                copyCmd[cmdIndex++] = quote + fSource.getAbsolutePath() + quote;
                // The index is not incremented here because this fills the last slot of the array.
                copyCmd[cmdIndex] = quote + destinationPath + quote;

                // Blocks until the child process exits; any exit code other than 0 fails the
                // command.
                int exitCode = SystemCommands.waitFor(Runtime.getRuntime().exec(copyCmd));

                if (exitCode != 0) {
                    status.printErrorLine("Copy failed with exit code " + exitCode);
                    status.failed(new CommandExecutionException(this));
                } else {
                    status.finished();
                }
            }
        } catch (IOException e) {
            status.printErrorLine("Copy failed: " + e.getMessage());
            status.failed(new CommandExecutionException(this, e));
        } catch (InterruptedException e) {
            status.printErrorLine("Copy failed: " + e.getMessage());
            status.failed(new CommandExecutionException(this, e));
        }
    }

    /**
     * Deletes any existing destination of the copy.
     *
     * @param status used for reporting failure.
     * @return true if the destination was removed or did not exist (and the copy should be attempted).
     */
    private boolean removeDestination(CommandStatus status) {
        try {
            if (fDestination.exists()) {
                if (fDestination.isDirectory()) {
                    FileUtils.deleteDirectory(fDestination);
                } else {
                    fDestination.delete();
                }
            }
            return true;
        } catch (IOException e) {
            status.printErrorLine("Could not remove old copy of '" + fDestination + "'");
            status.failed(new CommandExecutionException(this, e));
            return false;
        }
    }

    /**
     * The copy process runs to completion, because cancel has no effect on this command.
     */
    public void cancel() {
        // do nothing
    }
    
    @Override
    public String toString() {
        return fLabel;
    }
}

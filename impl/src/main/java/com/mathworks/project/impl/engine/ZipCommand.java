/*
 * Builds a zip archive from the files named in a command XML, and for a target ending in .exe
 * turns it into a self-extracting Windows executable. The constructor reads the target path and
 * the file elements; execute copies the files flat into a unique temp folder, runs the bundled zip
 * there, and for .exe targets joins the extractor stub and the zip with cmd copy /B before running
 * zip -A on the result. Each child step runs through a ProcessWrapperImpl held in a field so
 * cancel can reach whichever process is running.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.ProcessWrapper;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.util.Matlab;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.project.impl.util.SystemCommands;
import com.mathworks.util.FileUtils;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOCase;

public class ZipCommand implements Command {
    private static final String ARCH = Matlab.arch();
    /**
     * Zip executable under the MATLAB root, in bin and the platform architecture folder.
     */
    private static final String ZIP_COMMAND = Matlab.matlabRoot().getAbsolutePath() + File.separator + "bin" + File.separator + ARCH + File.separator + "zip";
    /**
     * Extractor stub placed ahead of the zip data to make the executable.
     */
    private static final String MWUNZIPSFX = Matlab.matlabRoot().getAbsolutePath() + File.separator + "extern" + File.separator + "lib" + File.separator + ARCH + File.separator + "mwunzipsfx.exe";
    private ProcessWrapper fCopyProcess;
    /**
     * Reassigned for the zip -A step so cancel targets the latest zip process.
     */
    private ProcessWrapper fZipProcess;
    private File fTarget;
    private List<File> fFiles = new LinkedList<File>();
    /**
     * Kept parallel to fFiles; only base names are passed to zip because it runs inside the temp
     * folder holding the flat copies.
     */
    private List<String> fFileNames = new LinkedList<String>();
    private volatile boolean fCanceled;

    public ZipCommand(final String commandXml) {
        final XmlReader reader;
        try {
            reader = XmlApi.getInstance().read(commandXml);
        } catch (Exception e) {
            // Any parse error becomes an IllegalArgumentException carrying the offending XML.
            throw new IllegalArgumentException("Invalid command XML: " + commandXml, e);
        }
        fTarget = new File(StringUtils.normalizeSpace(reader.readAttribute("target")));
        reader.loop(new XmlLooper() {
            @Override
            public void iterate(final XmlReader reader) {
                // File elements without text are skipped.
                if (reader.readText() != null) {
                    String fileName = StringUtils.normalizeSpace(reader.readText());
                    // Optional only when the attribute is exactly "true"; a missing or other value
                    // means required.
                    boolean optional = reader.readAttribute("optional") != null && reader.readAttribute("optional").equals("true");
                    // A missing optional file is dropped, while a missing required file is kept so
                    // the copy step fails.
                    if (new File(fileName).exists() || !optional) {
                        fFiles.add(new File(fileName));
                        fFileNames.add(new File(fileName).getName());
                    }
                }
            }
        }, new String[] {"file"});
    }

    @Override
    public void execute(final CommandStatus status) {
        final File targetDir = fTarget.getParentFile();
        String zipFileName = fTarget.getAbsolutePath();
        // IOCase.SYSTEM makes the suffix check case-insensitive on Windows and case-sensitive
        // elsewhere.
        boolean executable = IOCase.SYSTEM.checkEndsWith(fTarget.getName(), ".exe");
        if (executable) {
            // For example, C:\out\app.exe gives C:\out\app.zip as the intermediate archive.
            zipFileName = targetDir.getAbsolutePath() + File.separatorChar + fTarget.getName().substring(0, fTarget.getName().lastIndexOf('.')) + ".zip";
        }
        File tmpDir = null;
        try {
            tmpDir = FileUtils.createUniqueTempDir(true);
            for (File source : fFiles) {
                // Files are copied by base name only, so folder structure is flattened.
                SystemCommands.copy(source, new File(tmpDir, source.getName()));
            }
        } catch (Exception exception) {
            // After a copy failure the temp folder is removed and the command stops.
            if (null != tmpDir) {
                deleteFolder(tmpDir);
                tmpDir = null;
            }
            status.failed(new CommandExecutionException(this, new Throwable("Failed to copy package files to temporary directory")));
            return;
        }
        if (FileUtils.fileExists(zipFileName)) {
            // Removed so zip writes a new archive instead of updating an existing one.
            new File(zipFileName).delete();
        }
        List<String> cmdLine = new LinkedList<String>();
        cmdLine.add(ZIP_COMMAND);
        // -r recurses into folders and -q silences progress; on macOS -y also stores symbolic
        // links as links.
        cmdLine.addAll(getZipArgs());
        cmdLine.add(zipFileName);
        cmdLine.addAll(fFileNames);
        String failureMessage = "Failed to create zip archive.";

        // Finish status is false so this command reports finished itself after any later steps;
        // the temp folder is the working directory so the bare names resolve.
        fZipProcess = new ProcessWrapperImpl(this, cmdLine.toArray(new String[cmdLine.size()]), status, failureMessage, null, tmpDir != null ? tmpDir : targetDir, false);
        fZipProcess.execute();
        // Checked only after the zip step; a cancel during the later steps stops just the running
        // child process.
        if (fCanceled) {
            if (null != tmpDir) {
                deleteFolder(tmpDir);
            }
            status.canceled();
            return;
        }

        // Turn zip archive into executable
        if (new File(zipFileName).exists() && executable) {

            // 2147483648 is 2^31 bytes, so for example a 2 GB zip plus the stub exceeds it and
            // only the zip is left.
            if((new File(MWUNZIPSFX)).length() + (new File(zipFileName)).length() > 2147483648L) {
                status.printErrorLine("The size of the zip archive is greater than the maximum allowed. " +
                                              "Self extracting executable cannot be created for this archive. " +
                                              "Left the zip archive in the destination folder. " +
                                              "Run the _install.bat file to perform the installation steps."
                );
            } else {
                if(this.fTarget.exists()) {
                    this.fTarget.delete();
                }

                try {
                    this.fTarget.createNewFile();
                    // copy /B concatenates the stub and the zip as binary into the target; quotes
                    // keep paths with spaces intact.
                    fCopyProcess = new ProcessWrapperImpl(this, new String[] {
                            "cmd.exe", "/C", "copy", "/B", "\"" + MWUNZIPSFX + "\"" + "+\"" + zipFileName + "\"", fTarget.getAbsolutePath()
                    }, status, failureMessage, null, tmpDir != null ? tmpDir : targetDir, false);
                    fCopyProcess.execute();

                    // Adjust the archive offsets for the prepended extractor
                    fZipProcess = new ProcessWrapperImpl(this, new String[] { ZIP_COMMAND, "-A", fTarget.getAbsolutePath() }, status, failureMessage, null, tmpDir != null ? tmpDir : targetDir, false);
                    fZipProcess.execute();
                    // The zip is deleted only after the executable is built. When a step fails or
                    // an IOException occurs, it stays in the destination folder.
                    if (!status.hasFailed()) {
                        // The zip is removed only when no step has reported failure on status.
                        new File(zipFileName).delete();
                    }
                } catch (IOException e) {
                    status.printErrorLine("Failed to create the executable. Left the zip archive in the destination folder.");
                }
            }
        }

        // Reached on both the executable and the oversized-archive paths, so the temp folder is
        // removed either way.
        if (null != tmpDir) {
            deleteFolder(tmpDir);
        }
        // Child failures are already recorded on status by the wrappers; this report covers every
        // path that reaches the end.
        status.finished();
    }

    /**
     * Deletes the contents depth first and returns only whether the top folder itself was removed;
     * file delete results are ignored.
     */
    public static boolean deleteFolder(File folder) {
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        return folder.delete();
    }

    @Override
    public String toString() {
        // This text is what DeploymentProcessImpl passes to monitors when the command starts.
        return "zip '" + fTarget + "'";
    }

    /**
     * Cancels the current `Command`.
     */
    @Override
    public void cancel() {
        // Set before forwarding so execute sees the cancel once the zip process returns.
        fCanceled = true;
        if (fCopyProcess != null) {
            fCopyProcess.cancel();
        }
        if (fZipProcess != null) {
            fZipProcess.cancel();
        }
    }


    /**
     * Windows and Linux get the same flags; only macOS adds -y and -MM.
     */
    private static List<String> getZipArgs() {
        final List<String> args = new LinkedList<String>();
        if (PlatformInfo.isWindows()) {
            Collections.addAll(args, new String[]{"-r", "-q"});
        } else if (PlatformInfo.isMacintosh()){
            Collections.addAll(args, new String[]{"-r", "-q", "-y", "-MM"});
        } else {
            Collections.addAll(args, new String[]{"-r", "-q"});
        }
        return args;
    }
}

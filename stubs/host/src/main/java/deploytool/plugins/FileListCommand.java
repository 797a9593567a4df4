/*
 * The deployment plugin's own code, played by the host stand-in: a build command that writes the
 * list of the project's files, one line per file with its file set and size, to the file its
 * command element names.
 */
package deploytool.plugins;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TreeSet;

public class FileListCommand implements Command {

    private final ReadableConfiguration fConfiguration;
    private final File fListFile;

    public FileListCommand(File projectFile, ReadableConfiguration configuration, XmlReader command) {
        fConfiguration = configuration;
        fListFile = new File(command.readAttribute("file"));
    }

    public void execute(CommandStatus status) {
        try (PrintWriter out = new PrintWriter(fListFile, "UTF-8")) {
            for (String key : new TreeSet<String>(fConfiguration.getFileSetKeys())) {
                for (File file : new TreeSet<File>(fConfiguration.getFileSet(key).getFiles())) {
                    out.println(key + "\t" + file.length() + "\t" + file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            status.printErrorLine(e.toString());
            status.failed(new CommandExecutionException(this, e));
            return;
        }
        status.printOutputLine("Wrote " + fListFile.getAbsolutePath());
        status.finished();
    }

    public void cancel() {
    }

    @Override
    public String toString() {
        return "list files '" + fListFile.getAbsolutePath() + "'";
    }
}

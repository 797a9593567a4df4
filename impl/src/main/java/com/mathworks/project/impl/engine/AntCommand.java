/*
 * Runs an Ant build as a separate Java process, using a build file made from command XML. The
 * constructor reads the XML once into a display label, a project document and a target name.
 * execute writes that project to a temporary UTF-8 build file and puts together a java command
 * line whose classpath holds the MATLAB Ant jars. It then hands the command line to a
 * ProcessWrapperImpl, which receives the status and a callback that deletes the temporary file.
 * cancel reaches the child process only after execute has created that wrapper.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectPrefs;
import com.mathworks.project.impl.util.Matlab;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

final class AntCommand implements Command {

    /**
     * Text returned by toString; it labels the command for callers that display it.
     */
    private final String fLabel;
    private final String fTargetName;
    /**
     * Complete Ant project XML with a project root element; execute writes it verbatim to the
     * build file.
     */
    private final String fProjectXml;
    private final String fInputXml;
    /**
     * Null until execute reaches its last step, so a cancel that comes earlier has nothing to
     * stop.
     */
    private ProcessWrapperImpl fProcessWrapper;

    AntCommand(String xmlIn) {
        fInputXml = xmlIn;

        XmlReader reader;
        try {
            reader = XmlApi.getInstance().read(fInputXml);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid command XML: " + fInputXml, e);
        }

        // The display-label attribute wins over a display-label child element, and both are
        // space-normalized.
        if (reader.readAttribute("display-label") != null) {
            fLabel = StringUtils.normalizeSpace(reader.readAttribute("display-label"));
        } else if (reader.readText("display-label") != null) {
            fLabel = StringUtils.normalizeSpace(reader.readText("display-label"));
        } else {
            // With no label given, the whole input XML is shown after an "ant:" line.
            fLabel = "ant:\r\n" + fInputXml;
        }

        XmlReader contentReader = reader.getChild();
        // A leading display-label element holds only the label, so it is skipped before the
        // content is classified.
        if (contentReader.isPresent() && contentReader.getCurrentElementName().equals("display-label")) contentReader = contentReader.next();
        // If the content is already a project, it is used as is, and the target name comes from
        // its target child.
        if (contentReader.isPresent() && contentReader.getCurrentElementName().equals("project")) {
            fProjectXml = contentReader.getCurrentSubtree().getXML();
            fTargetName = contentReader.getChild("target").readAttribute("name");
        } else if (contentReader.isPresent() && contentReader.getCurrentElementName().equals("target")) {
            // Target elements are copied, with their siblings, under a new project root; the first
            // target's name is the one run.
            fTargetName = contentReader.readAttribute("name");
            XmlWriter projectWriter = XmlApi.getInstance().create("project");
            projectWriter.writeAttribute("name", "project");
            while (contentReader.isPresent()) {
                projectWriter.writeXML(contentReader.getXML());
                contentReader = contentReader.next();
            }
            fProjectXml = projectWriter.getXML();
        }else {
            // Bare tasks, such as <echo message="hi"/>, are wrapped as project > target
            // name="implicit" > echo, and that target is run.
            fTargetName = "implicit";

            XmlWriter projectWriter = XmlApi.getInstance().create("project");
            projectWriter.writeAttribute("name", "project");
            XmlWriter targetWriter = projectWriter.createElement("target");
            targetWriter.writeAttribute("name", fTargetName);
            while (contentReader.isPresent()) {
                targetWriter.writeXML(contentReader.getXML());
                contentReader = contentReader.next();
            }
            fProjectXml = projectWriter.getXML();
        }
    }

    public void execute(CommandStatus status) {
        final String errorMessage = BuiltInResources.getString("ant.failed");

        // The child process uses the same Java runtime as the current VM, java.exe on Windows.
        final File javaRoot = new File(System.getProperty("java.home"));
        final File binRoot = new File(javaRoot, "bin");
        final File java = new File(binRoot, PlatformInfo.isWindows() ?
                                                            "java.exe" :
                                                            "java");

        File temp;

        PrintWriter writer = null;
        try {
            // The build file is written in UTF-8 whatever the platform default is. An I/O failure
            // fails the command before any process starts.
            temp = File.createTempFile("build", ".xml");
            writer = new PrintWriter(temp, "UTF8");  // Force UTF-8.
            writer.print(fProjectXml);
        } catch (IOException e) {
            status.printErrorLine(errorMessage);
            status.failed(new CommandExecutionException(this, e));
            return;
        } finally {
            if (writer != null)
                writer.close();
        }

        File matlabRoot = null;
        try {
            // If the MATLAB root cannot be found, the build file just written is deleted here,
            // because no process will get to clean it up.
            matlabRoot = Matlab.matlabRoot();
        } catch (IllegalStateException e) {
            temp.delete();
            status.printErrorLine(errorMessage);
            status.failed(new CommandExecutionException(this, e));
            return;
        }

        final File matlabJavaRoot = new File(matlabRoot, "java");

        final File patch = new File(matlabJavaRoot, "patch");
        // Order of the classpath entries: the patch directory, then impl.jar, which holds
        // AntEntryPoint, then ant.jar and ant-launcher.jar.
        final File impl = new File(matlabJavaRoot, "jar" + File.separator + "project" + File.separator + "impl.jar");
        final File ant = new File(matlabJavaRoot, "jarext" + File.separator + "ant.jar");
        final File antLauncher = new File(matlabJavaRoot, "jarext" + File.separator + "ant-launcher.jar");


        StringWriter commandWriter = new StringWriter();
        Integer antHeap = ProjectPrefs.ANT_HEAP_LIMIT.get();
        // A missing or non-positive preference falls back to 64, so a setting of 0 gives -Xmx64M.
        if(antHeap==null || antHeap < 1 ) antHeap = 64;

        PrintWriter printer = new PrintWriter(commandWriter);
        // Builds one command string: quoted java path, heap flag, classpath, this VM's library
        // path, the entry class, the quoted build file and then the target name.
        printer.printf("\"%s\" -Xmx%sM -classpath \"%s\" -Djava.library.path=\"%s\" " + AntEntryPoint.class.getName() + " \"%s\" %s",
                java.getAbsolutePath(),
                antHeap.toString(),
                patch.getAbsolutePath() + File.pathSeparator + impl.getAbsolutePath() + File.pathSeparator + ant.getAbsolutePath() + File.pathSeparator + antLauncher.getAbsolutePath(),
                System.getProperty("java.library.path"),
                temp.getAbsolutePath(),
                fTargetName);
        printer.close();


        // The temporary build file is handed to the wrapper with this Runnable, which deletes it.
        fProcessWrapper = new ProcessWrapperImpl(this, commandWriter.toString(), status, errorMessage, new Runnable() {
            public void run() {
                temp.delete();
            }
        });

        fProcessWrapper.execute();
    }
    
    @Override
    public String toString() {
        return fLabel;
    }

    /**
     * Forwards cancellation to the running process, if there is one.
     */
    public void cancel() {
        if (fProcessWrapper != null) {
            fProcessWrapper.cancel();
        }
    }
}

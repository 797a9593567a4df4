/*
 * Writes a small XML plugin into a temporary plugins folder, loads its target with
 * PluginManager.readXmlPlugin, and creates a project holding one .m file. The DeploymentEngine's
 * build and package processes are then run on it through ProcessRecorder, which blocks until the
 * run ends. The tests check the files each build step writes, the sub-process types a package run
 * reports in order, the build checksum after finished and canceled runs, and how CopyCommand and
 * ZipCommand end when called directly. NoteCommand is the plugin's Java step; its hold parameter
 * makes it wait for a cancel, so a cancel can be timed.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.util.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Build, package and cancel runs of the deployment engine on projects of a small plugin that uses every command kind
 * except Ant (whose child JVM needs the jars that only the host module's build lays out).
 */
public class JobBuildTest {

    /** Steps: host code (through Octave), a copy, a function call, a Java command; the package step zips. */
    private static final String PLUGIN =
            "<plugin key=\"plugin.jobbuild\" version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
            + " <product key=\"product.jobbuild\">\n"
            + "  <target key=\"target.jobbuild\" icon=\"none.png\">\n"
            + "   <param-set key=\"paramset.jobbuild\">\n"
            + "    <param key=\"param.greeting\" type=\"string\" default=\"'hello'\"/>\n"
            + "    <param key=\"param.wait\" type=\"boolean\" default=\"false\"/>\n"
            + "    <param key=\"param.hold\" type=\"boolean\" default=\"false\"/>\n"
            + "   </param-set>\n"
            + "   <file-set key=\"fileset.main\"><allow>*.m</allow></file-set>\n"
            + "   <build>\n"
            + "    <xsl:if test=\"param.wait = 'true'\"><matlab interruptible=\"true\">disp('waiting'); pause(60);</matlab></xsl:if>\n"
            + "    <xsl:variable name=\"q\">'</xsl:variable>\n"
            + "    <matlab>mkdir(<xsl:value-of select=\"concat($q, @location, '/out', $q)\"/>); fid = fopen(<xsl:value-of select=\"concat($q, @location, '/out/greeting.txt', $q)\"/>, 'w'); fprintf(fid, '%s', <xsl:value-of select=\"concat($q, param.greeting, $q)\"/>); fclose(fid); disp('wrote greeting');</matlab>\n"
            + "    <copy src=\"{fileset.main/file}\" dest=\"{@location}/out/{fileset.main/file/@name}\"/>\n"
            + "    <function name=\"stamp\"><xsl:variable name=\"fq\">'</xsl:variable><matlab>fid = fopen(<xsl:value-of select=\"concat($fq, function-params/file, $fq)\"/>, 'w'); fprintf(fid, 'stamped'); fclose(fid);</matlab></function>\n"
            + "    <stamp file=\"{@location}/out/stamp.txt\"/>\n"
            + "    <java class=\"com.mathworks.project.impl.engine.JobBuildTest$NoteCommand\" file=\"{@location}/out/note.txt\" hold=\"{param.hold}\"/>\n"
            + "   </build>\n"
            + "   <build-deliverables>\n"
            + "    <file><xsl:value-of select=\"concat(@location, '/out/greeting.txt')\"/></file>\n"
            + "    <file><xsl:value-of select=\"concat(@location, '/out/', fileset.main/file/@name)\"/></file>\n"
            + "   </build-deliverables>\n"
            + "   <package>\n"
            + "    <type key=\"package.zip\" extension=\"zip\"/>\n"
            + "    <zip target=\"{@package}\"><xsl:for-each select=\"build-deliverables/file\"><file><xsl:value-of select=\".\"/></file></xsl:for-each></zip>\n"
            + "   </package>\n"
            + "  </target>\n"
            + " </product>\n"
            + "</plugin>\n";

    /**
     * Display names for every key the plugin declares, written to resources/RES_plugin.properties.
     */
    private static final String RESOURCES = "plugin.jobbuild=Job build\nproduct.jobbuild=Job build\ntarget.jobbuild=Job build\n"
            + "paramset.jobbuild=Settings\nparam.greeting=Greeting\nparam.wait=Wait\nparam.hold=Hold\nfileset.main=Main file\npackage.zip=Zip archive\n";

    /**
     * Each test gets its own plugins and project folders under this root.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * The plugin's Java command: writes the file its element names and says so. Held, it first waits for a cancel
     * and then reports finished, as a child process does whose streams close when it is stopped.
     */
    public static final class NoteCommand implements Command {
        private final File fFile;
        private final boolean fHold;
        /**
         * Released by cancel; a held execute waits on it for at most 60 seconds.
         */
        private final java.util.concurrent.CountDownLatch fCanceled = new java.util.concurrent.CountDownLatch(1);

        /**
         * Only the element's attributes are used; the project file and configuration go unread.
         */
        public NoteCommand(File projectFile, ReadableConfiguration configuration, XmlReader reader) {
            fFile = new File(reader.readAttribute("file"));
            // parseBoolean gives false for anything other than true in any case, including null
            // from a missing attribute.
            fHold = Boolean.parseBoolean(reader.readAttribute("hold"));
        }

        public void execute(CommandStatus status) {
            try {
                // Held, it prints holding so a test knows when to cancel, then waits; after the
                // cancel or the timeout it still writes the note and reports finished, never
                // canceled.
                if (fHold) {
                    status.printOutputLine("holding");
                    fCanceled.await(60, java.util.concurrent.TimeUnit.SECONDS);
                }
                Files.write(fFile.toPath(), "noted".getBytes(StandardCharsets.UTF_8));
                status.printOutputLine("wrote note");
                status.finished();
            } catch (IOException | InterruptedException e) {
                // A failed write or an interrupted wait is reported through the status as failed
                // rather than thrown.
                status.failed(new com.mathworks.project.api.CommandExecutionException(this, e));
            }
        }

        /**
         * Only releases the wait; the write that follows still happens.
         */
        public void cancel() {
            fCanceled.countDown();
        }

        @Override
        public String toString() {
            return "note";
        }
    }

    /**
     * Lays out plugins/jobbuild with plugin.xml and a resources folder, loads the plugins folder
     * and takes its first target, then creates demo.prj in its own project folder.
     * TemporaryFolder.newFolder throws on a folder that already exists, so this can run only once
     * per test.
     */
    private Project createProject() throws IOException {
        File pluginFolder = fFolder.newFolder("plugins", "jobbuild");
        Files.write(new File(pluginFolder, "plugin.xml").toPath(), PLUGIN.getBytes(StandardCharsets.UTF_8));
        File resources = new File(pluginFolder, "resources");
        assertTrue(resources.mkdir());
        Files.write(new File(resources, "RES_plugin.properties").toPath(), RESOURCES.getBytes(StandardCharsets.UTF_8));
        // The target's icon attribute names none.png, so a blank transparent 24x24 image is
        // written under that name.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", new File(resources, "none.png"));
        // Given the plugins folder, the parent of jobbuild.
        List<Target> targets = PluginManager.readXmlPlugin(pluginFolder.getParentFile());
        Target target = targets.get(0);
        File projectFolder = fFolder.newFolder("project");
        File main = new File(projectFolder, "main.m");
        Files.write(main.toPath(), "disp('main')\n".getBytes(StandardCharsets.UTF_8));
        Project project = ProjectManager.create(new File(projectFolder, "demo.prj"), target, false, false);
        // main.m matches the fileset's *.m pattern; the copy step and both deliverables are built
        // from it.
        project.getConfiguration().getFileSet("fileset.main").add(Collections.singleton(main));
        return project;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void buildRunsEveryStepOnTheProjectFiles() throws Exception {
        Project project = createProject();
        // Set to hi there, the build step's XSL wraps it in single quotes through $q, and fprintf
        // writes hi there to greeting.txt.
        project.getConfiguration().setParamAsString("param.greeting", "hi there");
        File out = new File(project.getFile().getParentFile(), "out");

        // run returns only after the monitor hears an end, so each check below sees the finished
        // out folder.
        ProcessRecorder recorder = new ProcessRecorder().run(DeploymentEngine.createBuildProcess(project));

        // The log is the assertion message, so a failed run shows its step output.
        assertEquals(recorder.fLog.toString(), "finished", recorder.fEnd);
        assertEquals(Collections.singletonList(SubProcessType.USER_REQUESTED_BUILD), recorder.fTypes);
        assertEquals("hi there", read(new File(out, "greeting.txt")));
        assertEquals("disp('main')\n", read(new File(out, "main.m")));
        assertEquals("stamped", read(new File(out, "stamp.txt")));
        assertEquals("noted", read(new File(out, "note.txt")));
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains("wrote greeting"));
        // The copy step logs its command as > copy with both paths in single quotes: the fileset's
        // main.m and @location/out/main.m.
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains("> copy '" + new File(project.getFile().getParentFile(), "main.m") + "' '" + new File(out, "main.m") + "'"));
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains("wrote note"));
        // A finished build records its checksum, so the build counts as current.
        assertFalse(project.getConfiguration().isBuildChecksumOutdated());
    }

    @Test
    public void packageBuildsFirstWhenTheBuildIsMissingOrOutdated() throws Exception {
        Project project = createProject();
        Configuration configuration = project.getConfiguration();
        File packageFile = new File(fFolder.getRoot(), "demo_pkg.zip");
        final int[] asked = new int[1];
        // Counts how often the engine asks whether to rebuild; it always answers yes.
        Predicate<Project> rebuild = new Predicate<Project>() {
            public boolean accept(Project p) {
                asked[0]++;
                return true;
            }
        };

        // First package with no build yet: a BUILD_MISSING build runs before packaging, and the
        // predicate is not asked.
        ProcessRecorder first = new ProcessRecorder().run(DeploymentEngine.createPackageProcess(project,
                configuration.getTarget().getPackageTypeByKey(project, "package.zip"), packageFile, rebuild));
        assertEquals(first.fLog.toString(), "finished", first.fEnd);
        assertEquals(java.util.Arrays.asList(SubProcessType.BUILD_MISSING, SubProcessType.USER_REQUESTED_PACKAGE), first.fTypes);
        assertEquals(0, asked[0]);

        File main = new File(project.getFile().getParentFile(), "main.m");
        Files.write(main.toPath(), "disp('changed main')\n".getBytes(StandardCharsets.UTF_8));
        // The modification time is moved 2 seconds forward so the change shows even where file
        // times are coarse.
        assertTrue(main.setLastModified(main.lastModified() + 2000));
        assertTrue(configuration.isBuildChecksumOutdated());

        // With the build outdated, the predicate is asked once, then a BUILD_OUTDATED rebuild and
        // the package run.
        ProcessRecorder second = new ProcessRecorder().run(DeploymentEngine.createPackageProcess(project,
                configuration.getTarget().getPackageTypeByKey(project, "package.zip"), packageFile, rebuild));
        assertEquals(second.fLog.toString(), "finished", second.fEnd);
        assertEquals(java.util.Arrays.asList(SubProcessType.BUILD_OUTDATED, SubProcessType.USER_REQUESTED_PACKAGE), second.fTypes);
        assertEquals(1, asked[0]);
        ZipFile zip = new ZipFile(packageFile);
        try {
            // The zip holds the rebuilt main.m under its bare file name, plus greeting.txt from
            // the build deliverables.
            assertEquals("disp('changed main')\n", new String(zip.getInputStream(zip.getEntry("main.m")).readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(zip.getEntry("greeting.txt") != null);
        } finally {
            zip.close();
        }
    }

    @Test
    public void cancelDuringALongStepEndsTheRunAsCanceledAndLeavesTheBuildOutdated() throws Exception {
        Project project = createProject();
        File greeting = new File(new File(project.getFile().getParentFile(), "out"), "greeting.txt");
        // One full build, then greeting.txt is deleted so each canceled run below shows whether
        // the greeting step ran again.
        assertEquals("finished", new ProcessRecorder().run(DeploymentEngine.createBuildProcess(project)).fEnd);
        assertTrue(greeting.delete());

        // The first step waits: the steps after it don't run.
        cancelAt("waiting", project, "param.wait");
        // Canceled in the wait step, which comes before the greeting step, so greeting.txt is not
        // written again.
        assertFalse(greeting.exists());
        // Reset so the next run reaches every step and waits only at the last one.
        project.getConfiguration().setParamAsBoolean("param.wait", false);

        // The last step reports finished when it is canceled: the run still counts as canceled.
        cancelAt("holding", project, "param.hold");
        // Held in the last step, so the greeting step before it has run again.
        assertTrue(greeting.exists());
    }

    @Test
    public void copyAndZipEndAsTheirWorkEnded() throws Exception {
        File source = fFolder.newFolder("source");
        File file = new File(source, "a.txt");
        Files.write(file.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File renamed = new File(fFolder.newFolder("other"), "renamed");

        // A folder copied to a destination of another name lands under that name.
        assertEquals("finished", endOf(new CopyCommand("<copy src=\"" + source + "\" dest=\"" + renamed + "\"/>")));
        // The file lands at renamed/a.txt, not renamed/source/a.txt.
        assertEquals("a", read(new File(renamed, "a.txt")));

        // A copy into a folder that does not exist fails.
        File missing = new File(new File(fFolder.getRoot(), "missing"), "a.txt");
        assertEquals("failed", endOf(new CopyCommand("<copy src=\"" + file + "\" dest=\"" + missing + "\"/>")));

        // A zip canceled before it runs ends canceled.
        ZipCommand zip = new ZipCommand("<zip target=\"" + new File(fFolder.getRoot(), "a.zip") + "\"><file>" + file + "</file></zip>");
        // cancel comes before execute; endOf records canceled as the first end reported.
        zip.cancel();
        assertEquals("canceled", endOf(zip));

        // An executable whose stub step fails (no cmd.exe here) fails and keeps its zip archive.
        File exe = new File(fFolder.getRoot(), "b.exe");
        assertEquals("failed", endOf(new ZipCommand("<zip target=\"" + exe + "\"><file>" + file + "</file></zip>")));
        // For b.exe the archive is b.zip, the target's name with its extension swapped.
        assertTrue(new File(fFolder.getRoot(), "b.zip").exists());
    }

    /** Runs the command and gives the first end it reports. */
    private static String endOf(Command command) {
        final String[] end = new String[1];
        // end[0] is read as soon as execute returns, so only an end reported during execute
        // counts, and the first end wins if a command reports more than one.
        command.execute(new CommandStatus() {
            public void canceled() {
                end("canceled");
            }

            public void finished() {
                end("finished");
            }

            public void failed(com.mathworks.project.api.CommandExecutionException exception) {
                end("failed");
            }

            // True only when failed was the first end reported.
            public boolean hasFailed() {
                return "failed".equals(end[0]);
            }

            public void printErrorLine(String line) {
            }

            public void printOutputLine(String line) {
            }

            private void end(String what) {
                if (end[0] == null) {
                    end[0] = what;
                }
            }
        });
        return end[0];
    }

    /** Sets the param that makes a step wait, cancels the build when that step says the line, and checks the end. */
    private static void cancelAt(final String line, Project project, String param) throws Exception {
        project.getConfiguration().setParamAsBoolean(param, true);
        final DeploymentProcess process = DeploymentEngine.createBuildProcess(project);
        // Cancels from inside the output callback, on whatever thread reports output, as soon as
        // the named line arrives.
        ProcessRecorder recorder = new ProcessRecorder() {
            @Override
            public void commandOutput(String output) {
                super.commandOutput(output);
                if (output.equals(line)) {
                    process.cancel();
                }
            }
        };
        // Both waiting steps block for up to 60 seconds, so ending within 30 shows the cancel, not
        // the timeout, ended the run.
        long start = System.currentTimeMillis();

        recorder.run(process);

        assertEquals(recorder.fLog.toString(), "canceled", recorder.fEnd);
        assertTrue(System.currentTimeMillis() - start < 30000);
        // A canceled run must leave the build outdated, even when each step ran.
        assertTrue(project.getConfiguration().isBuildChecksumOutdated());
    }
}

/*
 * Checks both ends of an Ant step: ProcessWrapperApi.parse splitting a command line into words,
 * and AntEntryPoint.main running a build file's target in this JVM, with standard output captured
 * to see the task log.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.ProcessWrapperApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * The two ends of an Ant step: the command line AntCommand hands to ProcessWrapperImpl, split into words, and
 * AntEntryPoint running a build file's target as the child JVM does.
 */
public class JobBuildAntTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void parseRemovesQuotesInsideAWord() {
        // Quotes are stripped wherever they sit inside a word, a double space gives no empty word,
        // and a quoted empty string stays as an empty word.
        assertArrayEquals(new String[] {"/opt/java/bin/java", "-Xmx64M", "-Djava.library.path=/a b:/c", "Main", "x y", ""},
                ProcessWrapperApi.parse("\"/opt/java/bin/java\" -Xmx64M  -Djava.library.path=\"/a b:/c\" Main \"x y\" \"\""));
    }

    @Test
    public void antEntryPointRunsTheTargetAndLogsItsTasks() throws Exception {
        File buildFile = fFolder.newFile("build.xml");
        File made = new File(fFolder.getRoot(), "made");
        Files.write(buildFile.toPath(), ("<project name=\"p\"><target name=\"t\"><mkdir dir=\"" + made + "\"/>"
                + "<echo message=\"hello from ant\"/></target></project>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // System.out is swapped because the task log is read from standard output; the finally
        // block puts it back even if the build throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // Arguments are the build file path, then the target name.
            AntEntryPoint.main(new String[] {buildFile.getPath(), "t"});
        } finally {
            System.setOut(saved);
        }
        assertTrue(made.isDirectory());
        String log = out.toString("UTF-8");
        assertTrue(log, log.contains("[echo] hello from ant"));
    }
}

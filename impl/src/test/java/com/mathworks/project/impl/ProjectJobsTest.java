/*
 * Tests drive the shared ProjectGUI instance, which is initialized once for the class, and then
 * poll its current client on the Swing event thread until the expected project file is shown.
 * Dialogs are driven inside invokeAndWait: a showing JDialog is located by a recursive search of
 * its component tree, and then its field is filled or its button clicked. After each test the
 * project and client are closed, and the event queue is drained so that this UI work cannot leak
 * into the next test. The restart test starts a second JVM on the same preference folder and
 * checks what it prints.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.desktop.ProjectClient;
import com.mathworks.project.impl.desktop.RenameProjectAction;
import com.mathworks.project.impl.desktop.ToolbarProjectClient;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The project jobs of the tool's window, through ProjectGUI and the client as the tool joins them: rename, the
 * recent list and last project across a restart, conversion of an older project on open, and the checks of the
 * New dialog's fields.
 */
public class ProjectJobsTest {

    /**
     * A fresh folder is made for each test and deleted after it, so project files and the
     * recent-list entries they create never collide between tests.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @BeforeClass
    public static void initTool() {
        // This runs once before any test, and every test then works on the single instance
        // returned by getInstance.
        ProjectGUI.init();
    }

    @After
    public void closeProject() throws Exception {
        ProjectGUI.getInstance().closeProjectAndClient();
        // The empty task returns only after the event thread has handled everything queued before
        // it, so dialogs and updates caused by the close finish before the next test starts.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void renameMovesProjectFileAndRecentListFollows() throws Exception {
        final File first = new File(fFolder.getRoot(), "first.prj");
        // The test does not assume the project is shown when this call returns: waitForProject
        // polls the client for it, and waitForSave blocks until the save, so first.prj is on disk
        // before it is checked.
        ProjectGUI.getInstance().createAndOpen(first, PluginManager.getTarget("target.deploy"));
        Project project = waitForProject(first);
        ProjectManager.waitForSave(project);
        assertTrue(first.exists());

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ProjectClient client = ProjectGUI.getInstance().getCurrentClient();
                ((ToolbarProjectClient) client).getAction(RenameProjectAction.KEY).actionPerformed(null);
                Window popup = findWindow(ValidatableTextField.class);
                // The new name is typed without an extension, yet the expected result is
                // second.prj in the same folder.
                find(popup, ValidatableTextField.class).setText("second");
                findButton(popup, BuiltInResources.getString("button.ok")).doClick();
            }
        });
        // The rename saves again, so the test waits for that save before it inspects the disk and
        // the recent list.
        ProjectManager.waitForSave(project);

        File second = new File(fFolder.getRoot(), "second.prj");
        assertFalse(first.exists());
        assertTrue(second.exists());
        // Integer.MAX_VALUE asks for the whole list, so the contains check covers every entry and
        // not just the first few.
        List<File> recent = ProjectManager.getRecentProjects(Integer.MAX_VALUE);
        assertEquals(second, recent.get(0));
        assertFalse(recent.contains(first));
    }

    @Test
    public void recentListAndLastProjectSurviveRestart() throws Exception {
        File kept = new File(fFolder.getRoot(), "kept.prj");
        ProjectGUI.getInstance().createAndOpen(kept, PluginManager.getTarget("target.deploy"));
        ProjectManager.waitForSave(waitForProject(kept));

        // A new start of the tool on the same preferences.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dmatlab.root=" + System.getProperty("matlab.root"),
                "-Ddeploytool.prefdir=" + System.getProperty("deploytool.prefdir"),
                "-cp", System.getProperty("java.class.path"), Restart.class.getName()).redirectErrorStream(true).start();
        // waitFor returns false if the child has not ended within 60 seconds. The child is
        // headless and gets the same tool root, preference folder and class path, so it reads the
        // preferences this JVM just wrote.
        assertTrue(restart.waitFor(60, TimeUnit.SECONDS));
        // Standard error was merged into this stream, so a stack trace from the child becomes the
        // message of a failed assertion below.
        String output = new String(restart.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The trailing newline pins the whole path printed by println, so a longer path that
        // merely starts with this one does not match.
        assertTrue(output, output.contains("recent: " + kept.getAbsolutePath() + "\n"));
        assertTrue(output, output.contains("last: " + kept.getAbsolutePath() + "\n"));
    }

    /** The restarted tool: prints its first recent project and the last open project it would reopen. */
    public static final class Restart {
        public static void main(String[] args) {
            ProjectGUI.init();
            // With an empty recent list, get(0) throws and no recent line is printed, so the
            // parent's assertion fails with the trace as its message.
            System.out.println("recent: " + ProjectManager.getRecentProjects(1).get(0));
            System.out.println("last: " + ProjectPrefs.getLastOpenProject());
            // exit ends the JVM whatever threads init left running, so the parent's waitFor can
            // return.
            System.exit(0);
        }
    }

    @Test
    public void olderProjectConvertsOnOpenAfterConfirmation() throws Exception {
        final File legacy = fFolder.newFile("legacy.prj");
        // The file has the old layout: it has no plugin-version attribute and uses param.name,
        // which after conversion must read back as param.appname.
        write(legacy, "<project><configuration target=\"target.deploy\" name=\"legacy\">"
                + "<param.name>LegacyApp</param.name><param.version>0.9</param.version></configuration></project>");

        ProjectGUI.getInstance().open(legacy);
        final Window[] confirm = new Window[1];
        // The loop polls up to 300 times at 100 ms, about 30 seconds, and checks the windows on
        // the event thread each time.
        for (int i = 0; i < 300 && confirm[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    confirm[0] = findWindow(JOptionPane.class);
                }
            });
        }
        assertNotNull("the conversion is confirmed first", confirm[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // findWindow returns only JDialog instances, so the cast holds.
                assertEquals(BuiltInResources.getString("warning.conversion.title"), ((JDialog) confirm[0]).getTitle());
                // JOptionPane labels its OK button from the look-and-feel defaults, so the text is
                // read from UIManager rather than from the tool's resources.
                findButton(confirm[0], UIManager.getString("OptionPane.okButtonText")).doClick();
            }
        });
        Project project = waitForProject(legacy);
        ProjectManager.waitForSave(project);

        assertEquals("LegacyApp", project.getConfiguration().getParamAsString("param.appname"));
        String saved = new String(Files.readAllBytes(legacy.toPath()), StandardCharsets.UTF_8);
        // Both the new attribute and the renamed parameter must be in the saved file, which proves
        // the conversion was written back and not only held in memory.
        assertTrue(saved, saved.contains("plugin-version=\"2.0\"") && saved.contains("<param.appname>LegacyApp</param.appname>"));
    }

    @Test
    public void locationValidatorRefusesWhatCannotHoldTheProject() throws IOException {
        ProjectLocationValidator validator = new ProjectLocationValidator();
        File file = fFolder.newFile("some.txt");

        // A blank path, a relative path and an existing regular file are refused. A missing folder
        // under an absolute path gets only a warning, and an existing folder is valid.
        assertEquals(Validity.INVALID, validator.getValidity(" ").getValidity());
        assertEquals(Validity.INVALID, validator.getValidity("relative/folder").getValidity());
        assertEquals(Validity.INVALID, validator.getValidity(file.getPath()).getValidity());
        assertEquals(Validity.WARNING, validator.getValidity(new File(fFolder.getRoot(), "new").getPath()).getValidity());
        assertEquals(Validity.VALID, validator.getValidity(fFolder.getRoot().getPath()).getValidity());
    }

    @Test
    public void nameValidatorWarnsOnlyOfAnotherExistingProject() throws IOException {
        File current = fFolder.newFile("current.prj");
        fFolder.newFile("other.prj");
        // The validator is given the project's own file, so a name that matches that file is not
        // treated as a clash.
        ProjectNameValidator rename = new ProjectNameValidator(current);

        // The validator accepts a name with or without .prj. It warns only when the name matches a
        // different existing project, and it refuses an empty name.
        assertEquals(Validity.VALID, rename.getValidity("current").getValidity());
        assertEquals(Validity.WARNING, rename.getValidity("other.prj").getValidity());
        assertEquals(Validity.VALID, rename.getValidity("fresh").getValidity());
        assertEquals(Validity.INVALID, rename.getValidity("").getValidity());
    }

    /** Waits until the tool's current client shows the project of the file. */
    public static Project waitForProject(final File file) throws Exception {
        // A one-element array lets the anonymous Runnable hand its result back to this thread.
        final Project[] shown = new Project[1];
        for (int i = 0; i < 300 && shown[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ProjectClient client = ProjectGUI.getInstance().getCurrentClient();
                    // File.equals compares the path as written, so the caller must pass the same
                    // path form as the project's own file.
                    if (client != null && client.getProject() != null && client.getProject().getFile().equals(file)) {
                        shown[0] = client.getProject();
                    }
                }
            });
        }
        // The assertion fails after about 30 seconds of polling if the client never shows the
        // file.
        assertNotNull("the client shows " + file, shown[0]);
        return shown[0];
    }

    /**
     * The search takes windows in Window.getWindows order and returns the first showing JDialog
     * that holds a component of the type, or null if there is none.
     */
    private static Window findWindow(Class<? extends Component> type) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && find(window, type) != null) {
                return window;
            }
        }
        return null;
    }

    /**
     * The search is depth-first in child order, and the container itself is never tested, only its
     * descendants.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The button text must match exactly, and the search is depth-first like find.
     */
    private static AbstractButton findButton(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = findButton((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void write(File file, String text) throws IOException {
        // An XML declaration naming UTF-8 is put before the text, and the bytes are written in
        // that encoding.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
    }
}

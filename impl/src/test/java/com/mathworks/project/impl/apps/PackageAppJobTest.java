/*
 * Tests build an apps-target project in a temporary folder: a function file, a data folder and a
 * blank 24×24 PNG. The build tests run DeploymentEngine's build process through ProcessRecorder
 * and judge it by the recorded end state and log. The validator tests change configuration
 * parameters directly and read the messages. The icon-picker and rename tests work on the Swing
 * event thread. The rename test also needs ProjectGUI and reuses ProjectJobsTest.waitForProject to
 * wait for its client.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.ProjectJobsTest;
import com.mathworks.project.impl.desktop.AppsProjectClient;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.engine.ProcessRecorder;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.settingsui.IconPicker;
import com.mathworks.project.impl.settingsui.WatermarkedStringWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Package App: the apps target's build (apps.PackageCommand through the engine and the host's packageapp function)
 * on an app made here, its refusal of a project without a main file, the name and version rules of its
 * validator, the icon picker on an icon file that is no image, and the rename of the app onto another project's name.
 */
public class PackageAppJobTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    private Project createApp() throws Exception {
        // Each test gets its own greeter folder. The project file, sources and built output all
        // sit together in it.
        File folder = fFolder.newFolder("greeter");
        Files.write(new File(folder, "greet.m").toPath(), "function greet()\ndisp('hello');\nend\n".getBytes(StandardCharsets.UTF_8));
        File data = new File(folder, "data");
        assertTrue(data.mkdir());
        Files.write(new File(data, "greeting.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The blank ARGB image is a valid PNG, which the build copies in as the icon and which
        // ImageIO can read back.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", new File(folder, "Greeter_24.png"));
        return ProjectManager.create(new File(folder, "Greeter.prj"), PluginManager.getTarget("target.mlapps"), false, false);
    }

    private static ProcessRecorder build(Project project) throws Exception {
        // The recorder runs the build and keeps its outcome: fEnd is compared against "finished"
        // or "failed", and fLog holds the log lines.
        return new ProcessRecorder().run(DeploymentEngine.createBuildProcess(project));
    }

    @Test
    public void packageWritesTheInstallFileWithTheAppFiles() throws Exception {
        Project project = createApp();
        File folder = project.getFile().getParentFile();
        // The main file becomes app/greet.m in the archive, and the data folder keeps its relative
        // path as app/data.
        project.getConfiguration().getFileSet("fileset.main").add(Collections.singleton(new File(folder, "greet.m")));
        project.getConfiguration().getFileSet("fileset.resources").add(Collections.singleton(new File(folder, "data")));
        project.getConfiguration().setParamAsFile("param.icon", new File(folder, "Greeter_24.png"));
        project.getConfiguration().setParamAsWatermarkString("param.summary", "Says hello");

        ProcessRecorder recorder = build(project);

        File output = new File(folder, "Greeter.mlappinstall");
        // The log is used as the failure message, so a failed build shows its own output.
        assertEquals(recorder.fLog.toString(), "finished", recorder.fEnd);
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains(
                java.text.MessageFormat.format(BuiltInResources.getString("package.finished"), output.getPath())));
        ZipFile zip = new ZipFile(output);
        try {
            assertNotNull(zip.getEntry("app/greet.m"));
            assertEquals("hello", new String(zip.getInputStream(zip.getEntry("app/data/greeting.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertNotNull(zip.getEntry("metadata/icon.png"));
            // appinfo.xml must carry the project name and the summary set above.
            String info = new String(zip.getInputStream(zip.getEntry("metadata/appinfo.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("<name>Greeter</name>") && info.contains("<summary>Says hello</summary>"));
        } finally {
            zip.close();
        }
        // After the build, the configuration holds a non-empty value under
        // PackageCommand.PARAM_GUID.
        assertFalse(project.getConfiguration().getParamAsString(PackageCommand.PARAM_GUID).isEmpty());
    }

    @Test
    public void packageWithoutMainFileFailsWithItsMessage() throws Exception {
        Project project = createApp();

        // No main file was added, so the build must stop before it writes anything.
        ProcessRecorder recorder = build(project);

        assertEquals(recorder.fLog.toString(), "failed", recorder.fEnd);
        // The "! " prefix is how the recorded log marks this message, which is the
        // missing-main-file text from the resources.
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains("! " + BuiltInResources.getString("main.file.not.specified")));
        // A failed build leaves no install file behind.
        assertFalse(new File(project.getFile().getParentFile(), "Greeter.mlappinstall").exists());
    }

    @Test
    public void validatorRefusesBlankNameAndMalformedVersions() throws Exception {
        Project project = createApp();
        Validator validator = new Validator();
        // A fresh project's default name and version produce no messages.
        assertTrue(validator.validate(project.getConfiguration()).isEmpty());

        project.getConfiguration().setParamAsWatermarkString("param.appname", "");
        // A version with five dot-separated parts gives error.version.string, and the blank-name
        // error is listed before the version error.
        project.getConfiguration().setParamAsString("param.version", "1.2.3.4.5");
        List<ValidationMessage> messages = validator.validate(project.getConfiguration());
        assertEquals(2, messages.size());
        assertEquals(Severity.ERROR, messages.get(0).getSeverity());
        assertEquals(BuiltInResources.getString("error.appname.blank"), messages.get(0).getText());
        assertEquals(BuiltInResources.getString("error.version.string"), messages.get(1).getText());

        project.getConfiguration().setParamAsWatermarkString("param.appname", "Greeter");
        // With the name restored, the two-part version with a six-digit second part gives only
        // error.version.length.
        project.getConfiguration().setParamAsString("param.version", "1.123456");
        messages = validator.validate(project.getConfiguration());
        assertEquals(1, messages.size());
        assertEquals(BuiltInResources.getString("error.version.length"), messages.get(0).getText());

        // A name of only spaces is still blank, and the version error remains, so there are two
        // messages again.
        project.getConfiguration().setParamAsWatermarkString("param.appname", "   ");
        messages = validator.validate(project.getConfiguration());
        assertEquals(2, messages.size());
        assertEquals(BuiltInResources.getString("error.appname.blank"), messages.get(0).getText());
    }

    @Test
    public void iconPickerFallsBackToTheDefaultIconWhenTheIconIsNoImage() throws Exception {
        final Project project = createApp();
        final File icon = new File(project.getFile().getParentFile(), "Greeter_24.png");
        // The icon path still ends in .png but holds text, so it cannot be read as an image.
        Files.write(icon.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        project.getConfiguration().setParamAsFile("param.icon", icon);

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The picker is only built and then disposed at once. Building it alone is enough
                // to change the file on disk.
                new IconPicker(project.getConfiguration().getTarget().getParam("param.icon"), project).dispose();
            }
        });

        // Afterwards the icon file reads as an image, so the picker has written the default icon
        // over the broken file.
        assertNotNull(ImageIO.read(icon));
    }

    @Test
    public void closingTheProjectExistsQuestionKeepsTheProjectFile() throws Exception {
        // This class has no class-level setup, so the test sets up ProjectGUI itself before using
        // getInstance.
        ProjectGUI.init();
        File other = new File(fFolder.getRoot(), "Other.prj");
        // Other.prj is created and closed at once, so its file exists as another project that the
        // new name will clash with.
        ProjectManager.close(ProjectManager.create(other, PluginManager.getTarget("target.mlapps"), false, true), false);
        final File file = new File(fFolder.getRoot(), "Greeter.prj");
        ProjectGUI.getInstance().createAndOpen(file, PluginManager.getTarget("target.mlapps"));
        try {
            final Project project = ProjectJobsTest.waitForProject(file);
            ProjectManager.waitForSave(project);
            final AppsProjectClient client = (AppsProjectClient) ProjectGUI.getInstance().getCurrentClient();
            final JTextComponent[] field = new JTextComponent[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    field[0] = ((WatermarkedStringWidget) client.getWidgetBinder().get(
                            project.getConfiguration().getTarget().getParam("param.appname"))).getField();
                    // Setting the text does not commit the name; the rename is triggered by the
                    // field losing focus.
                    field[0].setText("Other");
                }
            });
            // The question is modal, so the focus loss runs later and the question is closed from here.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The focus listeners are called directly instead of moving real focus, which
                    // may not be possible in a test environment.
                    for (FocusListener listener : field[0].getFocusListeners()) {
                        listener.focusLost(new FocusEvent(field[0], FocusEvent.FOCUS_LOST));
                    }
                }
            });
            final Window[] question = new Window[1];
            // The loop polls up to 100 times at 50 ms, and the last showing JDialog in
            // Window.getWindows order is kept as the question.
            for (int i = 0; i < 100 && question[0] == null; i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                question[0] = window;
                            }
                        }
                    }
                });
            }
            assertNotNull("the question shows", question[0]);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // WINDOW_CLOSING acts like the title-bar close button, not like any of the
                    // question's buttons.
                    question[0].dispatchEvent(new WindowEvent(question[0], WindowEvent.WINDOW_CLOSING));
                }
            });
            ProjectManager.waitForSave(project);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Closing the question must leave the project on Greeter.prj rather than
                    // renaming it onto Other.prj.
                    assertEquals(file, project.getFile());
                }
            });
        } finally {
            // The project and client are closed even when an assertion fails, so later tests do
            // not find this client open.
            ProjectGUI.getInstance().closeProjectAndClient();
        }
    }
}

/*
 * Drives the tool's window through ProjectGUI and checks what each desktop job leaves behind: the
 * project file and client after the New/Open dialog's OK, the client class chosen for each target,
 * a help window, a toolbar layout written to the preferences folder and used again, and a
 * ProjectApi round trip with no window. Windows are found by polling Window.getWindows in
 * waitForWindow, which records each one in fOpened so closeWindows can dispose it after the test.
 * Swing reads and clicks run on the event thread, mostly through onEdt, which runs the block with
 * invokeAndWait and rethrows its assertion errors on the test thread.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.api.ProjectApi;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.NewDeploymentProjectAction;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.ProjectJobsTest;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.services.Prefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The desktop jobs of the tool's window, through ProjectGUI and the clients as the tool joins them: the New/Open
 * dialog at start, the client each target names, help, toolbar customisation, and ProjectApi without a window.
 */
public class DesktopJobsTest {

    /**
     * A fresh folder per test holds the project files the tests create, so the fixed names such as
     * help.prj or started never clash between tests.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Windows handed back by waitForWindow; closeWindows disposes them after each test so a later
     * search of Window.getWindows does not pick up a stale dialog.
     */
    private final List<Window> fOpened = new ArrayList<Window>();

    /**
     * Runs once for the class, before any test calls ProjectGUI.getInstance.
     */
    @BeforeClass
    public static void initTool() {
        ProjectGUI.init();
    }

    @After
    public void closeWindows() throws Exception {
        // Called from the test thread, before the Swing cleanup below, so the next test opens its
        // project with no earlier one current.
        ProjectGUI.getInstance().closeProjectAndClient();
        onEdt(new Runnable() {
            public void run() {
                // A New/Open dialog still showing, for example because an assertion failed before
                // OK was clicked, is closed through its own Cancel button rather than only
                // disposed.
                for (Window window : Window.getWindows()) {
                    // Cancel clears the New/Open dialog's single instance.
                    if (window.isShowing() && "dialog.newopen".equals(window.getName())) {
                        ((AbstractButton) find(window, "newproject.cancel")).doClick();
                    }
                }
                // Then each window a test waited for is disposed, including the help and
                // customisation dialogs, which get no Cancel step above.
                for (Window window : fOpened) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    public void startShowsNewDialogWithDeploymentTargetsAndItsOkCreatesTheProject() throws Exception {
        final File folder = fFolder.newFolder("started");
        // Fires the New action as a menu would, with a null event, on the event thread.
        onEdt(new Runnable() {
            public void run() {
                new NewDeploymentProjectAction().actionPerformed(null);
            }
        });
        // The dialog is told apart by its component name, not its title, and the search repeats
        // until it is showing.
        final Window dialog = waitForWindow(new Finder() {
            public Window find() {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && "dialog.newopen".equals(window.getName())) {
                        return window;
                    }
                }
                return null;
            }
        });
        onEdt(new Runnable() {
            public void run() {
                // The New/Open window is a JFrame; started from the deployment action, it must
                // carry the deployment variant of the title.
                assertEquals(BuiltInResources.getString("newproject.title.deployment"), ((JFrame) dialog).getTitle());
                JComboBox targets = (JComboBox) DesktopJobsTest.find(dialog, "newproject.target");
                // Only one target is offered from this action, and it must be target.deploy.
                assertEquals(1, targets.getItemCount());
                assertEquals("target.deploy", ((com.mathworks.project.impl.model.Target) targets.getItemAt(0)).getKey());
                ((JTextField) DesktopJobsTest.find(dialog, "newproject.location")).setText(folder.getPath());
                ((JTextField) DesktopJobsTest.find(dialog, "newproject.name")).setText("started");
                ((AbstractButton) DesktopJobsTest.find(dialog, "newproject.ok")).doClick();
            }
        });
        // OK names the file from the two fields: location fFolder/started plus name started gives
        // fFolder/started/started.prj.
        File file = new File(folder, "started.prj");
        // The test waits for the project to appear and then for its save before it looks at the
        // file on disk.
        Project project = ProjectJobsTest.waitForProject(file);
        ProjectManager.waitForSave(project);
        assertTrue(file.exists());
        // A deployment project is shown in the basic client.
        assertTrue(ProjectGUI.getInstance().getCurrentClient() instanceof BasicProjectClient);
        assertEquals("target.deploy", project.getConfiguration().getTarget().getKey());
    }

    @Test
    public void newProjectOfEachTargetOpensTheClientTheTargetNames() throws Exception {
        File deploy = new File(fFolder.getRoot(), "deploy.prj");
        ProjectGUI.getInstance().createAndOpen(deploy, PluginManager.getTarget("target.deploy"));
        ProjectManager.waitForSave(ProjectJobsTest.waitForProject(deploy));
        // Kept so that, once the second client is current, the test can check this one's component
        // is no longer on screen.
        final ProjectClient first = ProjectGUI.getInstance().getCurrentClient();
        assertTrue(first.getClass().getName(), first instanceof BasicProjectClient);

        File apps = new File(fFolder.getRoot(), "apps.prj");
        ProjectGUI.getInstance().createAndOpen(apps, PluginManager.getTarget("target.mlapps"));
        ProjectManager.waitForSave(ProjectJobsTest.waitForProject(apps));
        final ProjectClient second = ProjectGUI.getInstance().getCurrentClient();
        // The mlapps target must bring up AppsProjectClient, a different client class from the
        // deploy target's.
        assertTrue(second.getClass().getName(), second instanceof AppsProjectClient);
        onEdt(new Runnable() {
            public void run() {
                // Only the current client's component is showing: the new one is visible and the
                // old one hidden.
                assertTrue(second.getComponent().isShowing());
                assertTrue(!first.getComponent().isShowing());
            }
        });

    }

    @Test
    public void helpActionShowsTheTargetsTopic() throws Exception {
        File file = new File(fFolder.getRoot(), "help.prj");
        ProjectGUI.getInstance().createAndOpen(file, PluginManager.getTarget("target.deploy"));
        ProjectManager.waitForSave(ProjectJobsTest.waitForProject(file));
        // The help action is taken from the toolbar client by HelpAction.KEY and fired with a null
        // event.
        onEdt(new Runnable() {
            public void run() {
                ((ToolbarProjectClient) ProjectGUI.getInstance().getCurrentClient()).getAction(HelpAction.KEY).actionPerformed(null);
            }
        });
        // Any showing JDialog counts as the help window; the New/Open window is a JFrame, and
        // closeWindows disposed earlier tests' dialogs.
        Window help = waitForWindow(new Finder() {
            public Window find() {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        return window;
                    }
                }
                return null;
            }
        });
        assertNotNull(help);
    }

    @Test
    public void toolbarCustomisationIsSavedAndKeptForTheNextProject() throws Exception {
        File file = new File(fFolder.getRoot(), "bar.prj");
        ProjectGUI.getInstance().createAndOpen(file, PluginManager.getTarget("target.deploy"));
        ProjectManager.waitForSave(ProjectJobsTest.waitForProject(file));
        // The deploy target's client is cast to ToolbarProjectClient to reach its toolbar and
        // actions.
        final ToolbarProjectClient client = (ToolbarProjectClient) ProjectGUI.getInstance().getCurrentClient();
        // This same Action instance is what hasButton compares, by identity, with each toolbar
        // button's action.
        final Action help = client.getAction(HelpAction.KEY);
        // The deployment target has a package script, so its layout is kept under the "_p" key.
        File saved = new File(Prefs.getPropertyDirectory(), "deploytool_toolbar_plugin.deploytool_p.xml");
        // The preferences file is shared with the tool itself, so its bytes are kept here and put
        // back, or the file deleted if there was none, in the finally block.
        final byte[] before = saved.exists() ? Files.readAllBytes(saved.toPath()) : null;
        try {
            onEdt(new Runnable() {
                public void run() {
                    // Help must start off the toolbar, since ticking its check box below toggles
                    // it and would otherwise remove it.
                    assertTrue(!hasButton(client.getToolBar(), help));
                }
            });
            // The toolbar's context menu, then its Customize item; the customisation dialog is modal.
            SwingUtilities.invokeLater(new Runnable() {
                // invokeLater rather than onEdt: the modal dialog blocks this runnable until it
                // closes, so invokeAndWait would hold the test thread and the dialog could never
                // be found.
                public void run() {
                    JComponent toolBar = client.getToolBar();
                    // A right-button release at (5, 5) on the toolbar opens its context menu;
                    // isPopupTrigger is passed as false.
                    toolBar.dispatchEvent(new MouseEvent(toolBar, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                            InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
                    String customize = BuiltInResources.getString("toolbar.popup.customize");
                    // The popup can sit in a window of its own, so every window is searched for
                    // the showing Customize item.
                    for (Window window : Window.getWindows()) {
                        JMenuItem item = findText(window, JMenuItem.class, customize);
                        if (item != null && item.isShowing()) {
                            item.doClick();
                            return;
                        }
                    }
                }
            });
            // The customisation dialog is recognised by a check box labelled with the help
            // action's name, which separates it from any other showing dialog.
            final Window customization = waitForWindow(new Finder() {
                public Window find() {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()
                                && findText(window, JCheckBox.class, (String) help.getValue(Action.NAME)) != null) {
                            return window;
                        }
                    }
                    return null;
                }
            });
            onEdt(new Runnable() {
                public void run() {
                    // Ticks Help and presses OK; the checks below expect both the live toolbar and
                    // the saved file to change.
                    findText(customization, JCheckBox.class, (String) help.getValue(Action.NAME)).doClick();
                    findText(customization, JButton.class, "OK").doClick();
                }
            });
            onEdt(new Runnable() {
                public void run() {
                    assertTrue(hasButton(client.getToolBar(), help));
                }
            });
            // The file is read as UTF-8 and searched for help in quotes, so a longer key merely
            // containing help does not match.
            String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("\"help\""));

            // The next project builds a new toolbar from the saved layout.
            File next = new File(fFolder.getRoot(), "next.prj");
            // A second deploy project reads the same _p layout file, so its fresh toolbar must
            // also carry Help.
            ProjectGUI.getInstance().createAndOpen(next, PluginManager.getTarget("target.deploy"));
            ProjectManager.waitForSave(ProjectJobsTest.waitForProject(next));
            onEdt(new Runnable() {
                public void run() {
                    assertTrue(hasButton(((ToolbarProjectClient) ProjectGUI.getInstance().getCurrentClient()).getToolBar(),
                            ((ToolbarProjectClient) ProjectGUI.getInstance().getCurrentClient()).getAction(HelpAction.KEY)));
                }
            });
        } finally {
            // Runs even when an assertion failed, so the customisation does not carry into the
            // tool or later tests.
            if (before != null) {
                Files.write(saved.toPath(), before);
            } else {
                saved.delete();
            }
        }
    }

    @Test
    public void projectApiOpensChangesAndSavesAProjectWithoutAWindow() throws Exception {
        File file = new File(fFolder.getRoot(), "Greeter.prj");
        // The project is written and closed through ProjectManager alone before ProjectApi opens
        // it by file.
        ProjectManager.close(ProjectManager.create(file, PluginManager.getTarget("target.mlapps"), false, true), false);

        ProjectApi api = ProjectApi.getInstance();
        WritableConfiguration configuration = api.openProject(file);
        configuration.setParamAsString("param.version", "2.5");
        api.saveProject(configuration, file);

        // Reopening the file gives a new configuration, so 2.5 coming back shows the save reached
        // disk.
        assertEquals("2.5", api.openProject(file).getParamAsString("param.version"));
        try {
            // An unknown package type must raise IllegalArgumentException whose message names the
            // key; fail runs only if nothing is thrown.
            api.createPackageProcess(configuration, file, "no.such.type", fFolder.getRoot(), null);
            fail("an unknown package type was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no.such.type"));
        }
    }

    /**
     * One look at the window list; returns null while the sought window is not showing yet.
     */
    private interface Finder {
        Window find();
    }

    /**
     * Polls up to 300 times, 50 ms apart, about 15 seconds, running the finder on the event thread
     * because the window list and isShowing are Swing state. Fails the test if nothing turns up,
     * otherwise records the window in fOpened.
     */
    private Window waitForWindow(final Finder finder) throws Exception {
        // A one-element array lets the event-thread runnable hand its result back to this thread.
        final Window[] found = new Window[1];
        for (int i = 0; i < 300 && found[0] == null; i++) {
            Thread.sleep(50);
            onEdt(new Runnable() {
                public void run() {
                    found[0] = finder.find();
                }
            });
        }
        assertNotNull("the window shows", found[0]);
        fOpened.add(found[0]);
        return found[0];
    }

    /**
     * invokeAndWait wraps whatever the runnable throws in InvocationTargetException; an Error
     * cause, such as a failed assertion, is unwrapped so it reports as a plain test failure, while
     * other causes are rethrown still wrapped.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Looks only at the toolbar's direct children and compares actions by identity, so a button
     * built from an equal but separate Action does not count.
     */
    private static boolean hasButton(Container toolBar, Action action) {
        for (Component component : toolBar.getComponents()) {
            if (component instanceof AbstractButton && ((AbstractButton) component).getAction() == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search by component name that returns the first match, parent before children,
     * or null; Swing components are Containers, so nested panels are reached.
     */
    private static Component find(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first button of the type with the text. */
    private static <T extends Component> T findText(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // Only AbstractButtons are compared by text, so a label with the same text is never
            // returned; the type narrows the match further, for example to a JCheckBox rather than
            // a JButton.
            if (type.isInstance(component) && component instanceof AbstractButton
                    && text.equals(((AbstractButton) component).getText())) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = findText((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

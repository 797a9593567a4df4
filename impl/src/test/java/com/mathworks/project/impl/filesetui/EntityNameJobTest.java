/*
 * Two JUnit tests build throwaway projects of the "target.deploy" target in a temporary folder and
 * work one piece of the file-set UI each: the entity name validator and the reference-option
 * dialog. The rename test builds two sibling entities, hands the set to the validator and closes
 * the project before it validates, so its assertions rely on the validatable answering from the
 * set it was given. The dialog test does all Swing work on the event dispatch thread through
 * invokeAndWait and disposes every window in a finally block before the project is closed.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.DataTransferSupport;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Window;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rename of an entity refuses a blank name and a sibling's name, and keeps the entity's own name valid; the
 * reference-mode dialog of a special file opens.
 */
public class EntityNameJobTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the .prj files and build
     * folders of the tests never collide.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void renameRefusesNameOfASibling() {
        ProjectManager.init();
        final Project project = ProjectManager.create(new File(fFolder.getRoot(), "names.prj"),
                PluginManager.getTarget("target.deploy"), false, false);
        final FileSetInstance set = project.getConfiguration().getFileSet("fileset.components");
        final EntityInstance root = set.getRootEntities().get(0);
        // Both entities come from the root's first child definition, so they are siblings of the
        // same kind and their names are checked against each other.
        final EntityInstance engine = new EntityInstance(root.getDefinition().getChildren().get(0));
        engine.setName("Engine");
        set.addChild(root, engine);
        final EntityInstance wheel = new EntityInstance(root.getDefinition().getChildren().get(0));
        wheel.setName("Wheel");
        set.addChild(root, wheel);

        final DefaultEntityValidatable validatable = new DefaultEntityValidatable(set);
        // Marking Wheel as the entity being edited is what lets "Wheel" pass below: its own
        // current name is not a clash, while "Engine", the other sibling's name, is.
        validatable.setEntityBeingEdited(wheel);
        ProjectManager.close(project, false);

        assertEquals(Validity.INVALID, validatable.validateText("Engine"));
        // A name of only whitespace is refused, not just the empty string.
        assertEquals(Validity.INVALID, validatable.validateText(" "));
        assertEquals(Validity.VALID, validatable.validateText("Wheel"));
        assertEquals(Validity.VALID, validatable.validateText("Axle"));
    }

    @Test
    public void referenceDialogOpensWithoutAPreferencePanel() throws Exception {
        ProjectManager.init();
        final Project project = ProjectManager.create(new File(fFolder.getRoot(), "refs.prj"),
                PluginManager.getTarget("target.deploy"), false, false);
        final Configuration configuration = project.getConfiguration();
        // A real build folder is set before the dialog opens, just as FileSetJobTest sets one
        // before it asks for a special file's location.
        configuration.setParamAsFile("param.builddir", fFolder.newFolder("build"));
        final FileSetInstance set = configuration.getFileSet("fileset.package");
        // A one-element array lets the anonymous Runnable, which may only capture final locals,
        // hand its result back to the test thread.
        final boolean[] shown = new boolean[1];
        try {
            // invokeAndWait blocks until the Runnable has finished on the event dispatch thread,
            // so shown[0] is settled before the assertion reads it.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    FileSetEditor editor = new FileSetEditor(project, set, new FileSetEditorGroup(new DataTransferSupport()));
                    // The editor's component is placed inside a window before the dialog is opened
                    // from that editor.
                    new JFrame().add(editor.getComponent());
                    ReferenceOptionDialog.show(set.getDefinition().getSpecialFiles().get(0), configuration, editor, null);
                    for (Window window : Window.getWindows()) {
                        // The dialog is recognised by its component name, and |= keeps the flag
                        // true once any showing window matches.
                        shown[0] |= window.isShowing() && "ReferenceOptionDialog".equals(window.getName());
                    }
                }
            });
        } finally {
            // Disposal sits in finally, so no window is left open for later tests even when the
            // first invokeAndWait throws.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window window : Window.getWindows()) {
                        window.dispose();
                    }
                }
            });
            ProjectManager.close(project, false);
        }
        // The check comes after the cleanup, so a failing assertion still leaves the windows
        // disposed and the project closed.
        assertTrue(shown[0]);
    }
}

package com.mathworks.project.impl.filesetui;

import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The rename of an entity refuses a blank name and a sibling's name, and keeps the entity's own name valid.
 */
public class EntityNameJobTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void renameRefusesNameOfASibling() {
        ProjectManager.init();
        final Project project = ProjectManager.create(new File(fFolder.getRoot(), "names.prj"),
                PluginManager.getTarget("target.deploy"), false, false);
        final FileSetInstance set = project.getConfiguration().getFileSet("fileset.components");
        final EntityInstance root = set.getRootEntities().get(0);
        final EntityInstance engine = new EntityInstance(root.getDefinition().getChildren().get(0));
        engine.setName("Engine");
        set.addChild(root, engine);
        final EntityInstance wheel = new EntityInstance(root.getDefinition().getChildren().get(0));
        wheel.setName("Wheel");
        set.addChild(root, wheel);

        final DefaultEntityValidatable validatable = new DefaultEntityValidatable(set);
        validatable.setEntityBeingEdited(wheel);
        ProjectManager.close(project, false);

        assertEquals(Validity.INVALID, validatable.validateText("Engine"));
        assertEquals(Validity.INVALID, validatable.validateText(" "));
        assertEquals(Validity.VALID, validatable.validateText("Wheel"));
        assertEquals(Validity.VALID, validatable.validateText("Axle"));
    }
}

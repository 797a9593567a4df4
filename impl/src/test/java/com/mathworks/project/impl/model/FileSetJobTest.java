/*
 * Three JUnit tests drive file sets of the real deployment target through ProjectManager, which is
 * initialised once for the whole class. Each test creates its own .prj file in the temporary
 * folder. The two round-trip tests follow one order: change the set, forceSave, close, then load
 * the same file and read it back, so their assertions see only what reached the saved file. The
 * rule test never saves and compares only the values that validateAdd returns.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The file-set jobs through ProjectManager on projects of the real deployment target: a rule refuses a file with
 * the set's message, entities added and renamed, and a special file's reference mode survive save and reopen.
 */
public class FileSetJobTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @BeforeClass
    public static void initTool() {
        ProjectManager.init();
    }

    @Test
    public void ruleRefusesFileWithTheSetsMessage() throws Exception {
        final Project project = ProjectManager.create(new File(fFolder.getRoot(), "rules.prj"),
                PluginManager.getTarget("target.deploy"), false, false);
        final FileSetInstance main = project.getConfiguration().getFileSet("fileset.main");

        // validateAdd answers null to accept and a message to refuse. The set's pattern refuses
        // main_test.m and accepts main.m. Both files are created first, so only the name decides.
        final String error = main.validateAdd(Collections.singleton(fFolder.newFile("main_test.m")));
        final String accepted = main.validateAdd(Collections.singleton(fFolder.newFile("main.m")));
        ProjectManager.close(project, false);

        assertNotNull(error);
        // The refusal is the definition's own pattern error text, matched exactly, not a generic
        // message.
        assertEquals(main.getDefinition().getPatternError(), error);
        assertNull(accepted);
    }

    @Test
    public void entitiesAddedAndRenamedAreKeptOnReopen() throws Exception {
        final File file = new File(fFolder.getRoot(), "entities.prj");
        final File source = fFolder.newFile("part.m");
        Project project = ProjectManager.create(file, PluginManager.getTarget("target.deploy"), false);
        FileSetInstance set = project.getConfiguration().getFileSet("fileset.components");
        final EntityInstance root = set.getRootEntities().get(0);
        final EntityDefinition definition = root.getDefinition().getChildren().get(0);
        final EntityInstance first = new EntityInstance(definition);
        // assignDefaultName runs before addChild. The second sibling of the same definition is
        // shown below to get the definition's non-localized name with "2" appended.
        set.assignDefaultName(root, first);
        set.addChild(root, first);
        final EntityInstance second = new EntityInstance(definition);
        set.assignDefaultName(root, second);
        set.addChild(root, second);
        assertEquals(definition.getNonLocalizedName() + "2", second.getName());
        // The rename comes after both entities are added, so the second entity keeps its generated
        // name.
        first.setName("Engine");
        // Ties part.m to the renamed entity. After the reopen it must be found under "Engine".
        set.add(first, new HashSet<File>(Arrays.asList(source)));
        ProjectManager.forceSave(project);
        ProjectManager.close(project, false);

        project = ProjectManager.load(file, false, false);
        set = project.getConfiguration().getFileSet("fileset.components");
        // Children come back in insertion order, so index 0 is the renamed entity and index 1 the
        // generated "…2" one.
        final List<EntityInstance> children = set.getChildren(set.getRootEntities().get(0));
        assertEquals(2, children.size());
        assertEquals("Engine", children.get(0).getName());
        assertEquals(definition.getNonLocalizedName() + "2", children.get(1).getName());
        assertEquals(Collections.singleton(source), set.getFilesForEntity(children.get(0)));
        ProjectManager.close(project, false);
    }

    @Test
    public void specialFileReferenceModeIsKeptOnReopen() throws Exception {
        final File file = new File(fFolder.getRoot(), "special.prj");
        Project project = ProjectManager.create(file, PluginManager.getTarget("target.deploy"), false);
        // The build folder is set before getSpecialFileLocation is asked, since the location is
        // read only after this parameter has a value.
        project.getConfiguration().setParamAsFile("param.builddir", fFolder.newFolder("build"));
        FileSetInstance set = project.getConfiguration().getFileSet("fileset.package");
        final SpecialFile special = set.getDefinition().getSpecialFiles().get(0);
        final File location = project.getConfiguration().getSpecialFileLocation(special);
        // The parent folders and the file itself are created so that the set is given a file that
        // exists on disk.
        location.getParentFile().mkdirs();
        location.createNewFile();
        set.add(Collections.singleton(location));
        // The reference mode is kept per file. LINK must come back for the same location after the
        // reopen.
        set.setReferenceMode(location, FileReferenceMode.LINK);
        ProjectManager.forceSave(project);
        ProjectManager.close(project, false);

        project = ProjectManager.load(file, false, false);
        set = project.getConfiguration().getFileSet("fileset.package");
        assertEquals(FileReferenceMode.LINK, set.getReferenceMode(location));
        ProjectManager.close(project, false);
    }
}

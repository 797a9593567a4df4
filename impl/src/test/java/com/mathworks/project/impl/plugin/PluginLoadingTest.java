/*
 * PluginManager keeps static state: its plugin roots, the targets it has loaded and the
 * diagnostics returned by getMessages. These tests read it after each load. Some tests write small
 * plugin folders with writePlugin, edit their plugin.xml as text and read them with readXmlPlugin.
 * The licence test swaps the manager's roots for a test folder, re-initialises, and restores the
 * host roots with a second init in finally, so later tests see the host plugins again.
 * readXmlPlugin can leave a plugin_error_<folder>.log in the working folder, which the tests
 * delete in finally.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Target;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Plugin loading: the host's plugins load cleanly, and a plugin with an error is reported in the diagnostics and
 * contributes no target, while a sound plugin beside it still does; a target whose licence the engine refuses is
 * not offered.
 */
public class PluginLoadingTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void hostPluginsLoadWithoutDiagnostics() {
        // Comparing the messages to "[]" as strings makes a failure print every diagnostic found.
        PluginManager.init();
        List<String> targets = new ArrayList<String>();
        for (Target target : PluginManager.getTargets()) {
            // Each target is recorded as "pluginKey/targetKey" so that targets of the same key in
            // different plugins stay distinct.
            targets.add(target.getPlugin().getKey() + "/" + target.getKey());
        }

        assertEquals("[]", PluginManager.getMessages().toString());
        assertTrue(targets.toString(), targets.contains("plugin.deploytool/target.deploy"));
        assertTrue(targets.toString(), targets.contains("plugin.apptool/target.mlapps"));
        assertTrue(targets.toString(), targets.contains("plugin.codegen/target.codegen.workflow"));
        assertTrue(targets.toString(), targets.contains("plugin.codegenlib/target.codegen.library"));
    }

    @Test
    public void pluginWithErrorIsReportedAndDropped() throws IOException {
        File root = fFolder.newFolder("plugins");
        // jpgood gets a label for its param. jpbroken gets none, which produces the "Missing
        // resource string" diagnostic checked below.
        writePlugin(root, "jpgood", "param.jpgood=Value\n");
        writePlugin(root, "jpbroken", "");

        List<Target> targets;
        try {
            // Only the sound plugin yields a target, which is why exactly one, target.jpgood, is
            // expected.
            targets = PluginManager.readXmlPlugin(root);
        } finally {
            // The tool writes a broken plugin's diagnostics to plugin_error_<folder>.log in the working folder.
            new File("plugin_error_jpbroken.log").delete();
        }

        assertEquals(1, targets.size());
        assertEquals("target.jpgood", targets.get(0).getKey());
        boolean reported = false;
        for (PluginDiagnosticMessage message : PluginManager.getMessages()) {
            // The text and the plugin named in toString are both matched, so the diagnostic must
            // be the one for plugin.jpbroken.
            reported |= message.getText().equals("Missing resource string: 'param.jpbroken' for param")
                    && message.toString().contains("at plugin [plugin.jpbroken]");
        }
        assertTrue(PluginManager.getMessages().toString(), reported);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void targetWhoseLicenceTheEngineRefusesIsNotOffered() throws Exception {
        File root = fFolder.newFolder("licensed");
        // Two plugins are written so the licensed list can be compared against an unlicensed
        // neighbour.
        writePlugin(root, "jpfree", "param.jpfree=Value\n");
        writePlugin(root, "jplicensed", "param.jplicensed=Value\n");
        File xml = new File(root, "jplicensed/plugin.xml");
        // writePlugin's XML has exactly one "<target ", so this adds the license attribute to
        // jplicensed's only target.
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
                .replace("<target ", "<target license=\"jobs_test_licence\" ").getBytes(StandardCharsets.UTF_8));
        // The tool has no call that gives back its own plugin roots, so the test keeps them to put them back.
        Field rootsField = PluginManager.class.getDeclaredField("sPluginRoots");
        rootsField.setAccessible(true);
        List<File> roots = (List<File>) rootsField.get(null);
        // The host roots are copied before setPluginRoot changes the list.
        List<File> hostRoots = new ArrayList<File>(roots);
        PluginManager.setPluginRoot(root);
        PluginManager.init();
        try {
            // getTargets lists both test targets, while getLicensedTargets drops jplicensed and
            // leaves only target.jpfree.
            assertEquals(2, PluginManager.getTargets().size());
            List<Target> licensed = PluginManager.getLicensedTargets();
            assertEquals(1, licensed.size());
            assertEquals("target.jpfree", licensed.get(0).getKey());
        } finally {
            // The restore runs even if an assertion fails, and init reloads the host plugins from
            // the restored roots.
            roots.clear();
            roots.addAll(hostRoots);
            PluginManager.init();
        }
    }

    @Test
    public void workflowStepParamRefersToTheTargetsParam() throws IOException {
        File root = fFolder.newFolder("workflow");
        writePlugin(root, "jpwf", "param.jpwf=Level\nstep.jpwf=Step\n");
        File xml = new File(root, "jpwf/plugin.xml");
        // A workflow with one step is inserted before the build element. The step refers to the
        // target's param by key only.
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("<build>",
                "<workflow><step key=\"step.jpwf\"><options><param key=\"param.jpwf\"/></options></step></workflow><build>")
                .getBytes(StandardCharsets.UTF_8));

        List<Target> targets;
        try {
            targets = PluginManager.readXmlPlugin(root);
        } finally {
            new File("plugin_error_jpwf.log").delete();
        }

        assertEquals(PluginManager.getMessages().toString(), 1, targets.size());
        Target target = targets.get(0);
        // assertSame checks identity: the step must hold the target's own param object, not a copy
        // with the same key.
        assertSame(target.getParam("param.jpwf"), target.getWorkflow().getStepByKey("step.jpwf").getParam("param.jpwf"));
    }

    @Test
    public void projectIsCreatedWhenAnIntParamsDefaultComesFromHostCode() throws Exception {
        File root = fFolder.newFolder("intdefault");
        writePlugin(root, "jpint", "param.jpint=Value\n");
        File xml = new File(root, "jpint/plugin.xml");
        // writePlugin's self-closing string param occurs once. It becomes an int param whose
        // default is the host code expression 3.
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
                .replace("type=\"string\"/>", "type=\"int\"><matlab>3</matlab></param>").getBytes(StandardCharsets.UTF_8));
        Target target = PluginManager.readXmlPlugin(root).get(0);

        // The project goes into a fresh subfolder, away from the plugin files.
        Project project = ProjectManager.create(new File(fFolder.newFolder("intproject"), "int.prj"), target, false, false);

        // The host code's answer arrives after the project is made.
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30 seconds. The assertion after the loop then reports the
        // actual value if 3 never arrived.
        while (project.getConfiguration().getParamAsInt("param.jpint") != 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(3, project.getConfiguration().getParamAsInt("param.jpint"));
    }

    /** A plugin of one target with one string param, whose label comes from paramResource. */
    private static void writePlugin(File root, String name, String paramResource) throws IOException {
        // Builds root/name/plugin.xml, plus root/name/resources with RES_plugin.properties and the
        // t.png icon named in the XML.
        File folder = new File(root, name);
        File resources = new File(folder, "resources");
        // mkdirs returns false when the folder already exists, so a name can be used only once per
        // root.
        assertTrue(resources.mkdirs());
        String xml = "<plugin key=\"plugin." + name + "\" version=\"1.0\"><product key=\"product." + name + "\">"
                + "<target key=\"target." + name + "\" icon=\"t.png\">"
                + "<param-set key=\"paramset." + name + "\"><param key=\"param." + name + "\" type=\"string\"/></param-set>"
                + "<build><matlab>disp(1)</matlab></build></target></product></plugin>";
        Files.write(new File(folder, "plugin.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Labels the plugin, product, target and param set. The param's own label comes only from
        // paramResource.
        String properties = "plugin." + name + "=P\nproduct." + name + "=P\ntarget." + name + "=P\nparamset." + name + "=S\n"
                + paramResource;
        Files.write(new File(resources, "RES_plugin.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        // Writes a blank 24x24 PNG so the icon named in the target element exists.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", new File(resources, "t.png"));
    }
}

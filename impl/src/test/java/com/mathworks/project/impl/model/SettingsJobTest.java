/*
 * Four JUnit tests cover project settings. Three create projects of host targets through
 * ProjectManager, initialised once for the class. The fourth builds a VariableGraph on its own,
 * with no project. The parameter round trip writes one value of each setter kind, saves, closes,
 * reloads and reads each one back with the matching getter. The workflow test reads the saved XML
 * as text and counts tags. The validation test collects the messages before closing and inspects
 * them afterwards.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.WarningState;
import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings jobs through ProjectManager on projects of the real plugins: each param type's value survives save
 * and reopen, a workflow step's param is written once, a default that turns null is written and announced, and
 * validation refuses a project with its messages.
 */
public class SettingsJobTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @BeforeClass
    public static void initTool() {
        ProjectManager.init();
    }

    @Test
    public void everyParamTypeKeepsItsValueAfterSaveAndReopen() throws Exception {
        final File file = new File(fFolder.getRoot(), "settings.prj");
        final File startup = fFolder.newFile("startup.m");
        final File extra = fFolder.newFile("extra.txt");
        final File data = fFolder.newFolder("data");
        final File lib = fFolder.newFolder("lib");
        // build and out are never created, unlike the other files and folders, so a file
        // parameter's round trip does not need its path to exist.
        final File build = new File(fFolder.getRoot(), "build");
        final File out = new File(fFolder.getRoot(), "app.zip");
        // The map is compared whole after the reload, so both keys and their states must come back
        // and no other entry may be added.
        final Map<String, WarningState> warnings = new HashMap<String, WarningState>();
        warnings.put("warning.readme.notes", WarningState.ERROR);
        warnings.put("warning.startup.missing", WarningState.OFF);

        Project project = ProjectManager.create(file, PluginManager.getTarget("target.deploy"), false);
        Configuration c = project.getConfiguration();
        c.setParamAsString("param.appname", "myapp");
        // The version is set through the Object setter and read back through the String getter at
        // the assertion.
        c.setParamAsObject("param.version", "2.1");
        c.setParamAsWatermarkString("param.author", "Ann");
        // The embedded newline must survive being written to and read from the project file.
        c.setParamAsString("param.description", "two\nlines");
        // The mode stores the option key, not a display label, and the same key is read back.
        c.setParamAsString("param.mode", "option.mode.debug");
        c.setParamAsInt("param.debuglevel", 3);
        // BigDecimal.equals compares scale too, so 3.75 must come back with two decimals. A
        // reloaded 3.750 would fail.
        c.setParamAsDecimal("param.timeout", new BigDecimal("3.75"));
        c.setParamAsBoolean("param.include.readme", false);
        c.setParamAsStringList("param.notes", Arrays.asList("first", "second"));
        c.setParamAsWarnings("param.warnings", warnings);
        c.setParamAsFile("param.startup", startup);
        c.setParamAsFileList("param.extras", Arrays.asList(extra));
        c.setParamAsFile("param.datadir", data);
        // List equality is order-sensitive, so lib must stay before data. data is also the
        // single-folder parameter above.
        c.setParamAsFileList("param.searchpath", Arrays.asList(lib, data));
        c.setParamAsFile("param.builddir", build);
        c.setParamAsFile("param.output", out);
        ProjectManager.forceSave(project);
        ProjectManager.close(project, false);

        project = ProjectManager.load(file, false, false);
        c = project.getConfiguration();
        assertEquals("myapp", c.getParamAsString("param.appname"));
        assertEquals("2.1", c.getParamAsString("param.version"));
        assertEquals("Ann", c.getParamAsWatermarkString("param.author"));
        assertEquals("two\nlines", c.getParamAsString("param.description"));
        assertEquals("option.mode.debug", c.getParamAsString("param.mode"));
        assertEquals(3, c.getParamAsInt("param.debuglevel"));
        assertEquals(new BigDecimal("3.75"), c.getParamAsDecimal("param.timeout"));
        assertEquals(false, c.getParamAsBoolean("param.include.readme"));
        assertEquals(Arrays.asList("first", "second"), c.getParamAsStringList("param.notes"));
        assertEquals(warnings, c.getParamAsWarnings("param.warnings"));
        assertEquals(startup, c.getParamAsFile("param.startup"));
        assertEquals(Arrays.asList(extra), c.getParamAsFileList("param.extras"));
        assertEquals(data, c.getParamAsFile("param.datadir"));
        assertEquals(Arrays.asList(lib, data), c.getParamAsFileList("param.searchpath"));
        assertEquals(build, c.getParamAsFile("param.builddir"));
        assertEquals(out, c.getParamAsFile("param.output"));
        ProjectManager.close(project, false);
    }

    @Test
    public void paramOfAWorkflowStepIsWrittenOnce() throws Exception {
        // The loop keeps the first param of each step param set that is also among the target's
        // non-workflow param sets. When several match, the last one found wins.
        final Target target = PluginManager.getTarget("target.codegen.workflow");
        String stepParamKey = null;
        for (WorkflowStep step : target.getWorkflow().getFlattenedSteps()) {
            for (ParamSet set : step.getParamSets()) {
                if (target.getNonWorkflowParamSets().contains(set)) {
                    stepParamKey = set.getParams().get(0).getKey();
                }
            }
        }
        final File file = new File(fFolder.getRoot(), "workflow.prj");
        final Project project = ProjectManager.create(file, target, false);
        ProjectManager.forceSave(project);
        ProjectManager.close(project, false);

        // The saved project file is read as UTF-8 text, so the count below sees exactly what was
        // written.
        final String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the count of
        // opening tags. For example, "a<k>b<k>" gives ["a","b",""], which is 2.
        assertEquals(1, xml.split("<" + stepParamKey + ">", -1).length - 1);
    }

    @Test
    public void aDefaultThatBecomesNullIsWrittenAndAnnounced() {
        final VariableGraph graph = new VariableGraph();
        // b is made to depend on a, so a change to a's default regenerates b through the generator
        // below.
        graph.addDependency("b", "a");
        graph.setDefaultGenerator("b", new VariableGraph.AbstractGenerator() {
            public Object generateValue(String key, VariableGraph values) {
                return values.getValue("a");
            }
        });
        // The string concatenation turns a null value into the text "null", which is what the
        // getXml assertion expects.
        graph.setSerializer("b", new VariableGraph.XmlSerializer() {
            public String serialize(Object value) {
                return "<b>" + value + "</b>";
            }
        });
        final List<Object> seen = new ArrayList<Object>();
        // Only events for b are recorded, so the two changes of a show up only through b's
        // regeneration.
        graph.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("b")) {
                    seen.add(e.getNewValue());
                }
            }
        });
        // a goes to "x" and then to null. b follows each time, and the listener must see both new
        // values, null included.
        graph.setDefaultValue("a", "x");
        graph.setDefaultValue("a", null);

        // b's XML is still produced after its value became null, through the serializer.
        assertEquals("<b>null</b>", graph.getXml("b"));
        assertEquals(Arrays.asList("x", null), seen);
    }

    @Test
    public void validationRefusesProjectWithItsMessages() throws Exception {
        final Project project = ProjectManager.create(new File(fFolder.getRoot(), "invalid.prj"),
                PluginManager.getTarget("target.deploy"), false, false);
        // The empty application name is what the second expected message reports.
        project.getConfiguration().setParamAsString("param.appname", "");

        final List<ValidationMessage> messages = ProjectManager.validate(project, false);
        ProjectManager.close(project, false);

        boolean mainFiles = false;
        boolean appName = false;
        // Each flag is OR-ed across all messages, so their order does not matter. The main-files
        // error carries no param key, while the name error carries "param.appname".
        for (ValidationMessage m : messages) {
            mainFiles |= m.getSeverity() == Severity.ERROR && m.getParamKey() == null
                    && m.getText().equals("Add at least one file to Main files.");
            appName |= m.getSeverity() == Severity.ERROR && "param.appname".equals(m.getParamKey())
                    && m.getText().equals("The application name is not set.");
        }
        // messages.toString() is the failure text, so a failure shows every message that was
        // returned.
        assertTrue(messages.toString(), mainFiles && appName);
    }
}

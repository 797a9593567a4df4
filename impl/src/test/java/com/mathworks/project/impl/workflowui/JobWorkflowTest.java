/*
 * Two JUnit tests use projects of the host's "target.codegen.workflow" target. createProject
 * writes a one-function source file and adds it to the sources set. The first test binds a
 * WorkflowModel to the prepare step's process on the event dispatch thread, runs the process
 * through a ProcessRecorder and flushes the event queue. It then checks the log, the generated
 * configuration file and the model's step states. The second sets a skip flag, saves, closes and
 * reloads the project to read the flag back.
 */
package com.mathworks.project.impl.workflowui;

import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.engine.ProcessRecorder;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Workflow;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.project.impl.model.WorkflowStepResult;
import com.mathworks.project.impl.plugin.PluginManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.SwingUtilities;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The workflow of the host's code generation target: a step run as the workflow dialog runs it, and a skip flag
 * kept by the project file.
 */
public class JobWorkflowTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Creates the "project" folder, which newFolder refuses to make twice in one test, so it is
     * called once per test. The persistent flag is passed through as create's fourth argument, and
     * the test that saves passes true.
     */
    private Project createProject(boolean persistent) throws IOException {
        File folder = fFolder.newFolder("project");
        File source = new File(folder, "twice.m");
        Files.write(source.toPath(), "function y = twice(x)\n  y = 2 * x;\nend\n".getBytes(StandardCharsets.UTF_8));
        Project project = ProjectManager.create(new File(folder, "cg.prj"), PluginManager.getTarget("target.codegen.workflow"),
                false, persistent);
        project.getConfiguration().getFileSet("fileset.sources").add(Collections.singleton(source));
        return project;
    }

    @Test
    public void aStepRunsItsScriptThroughTheEngineAndThenItsDependentMayRun() throws Exception {
        Project project = createProject(false);
        Workflow workflow = project.getConfiguration().getTarget().getWorkflow();
        final WorkflowStep prepare = workflow.getStepByKey("step.prepare");
        WorkflowStep generate = workflow.getStepByKey("step.generate");
        final WorkflowModel model = new WorkflowModel(project.getConfiguration());
        // Before any run, prepare may run and generate may not. generate becomes runnable only
        // after prepare completes, as checked at the end.
        assertTrue(model.isRunnable(prepare));
        assertFalse(model.isRunnable(generate));

        final DeploymentProcess process = DeploymentEngine.createWorkflowStepProcess(project, prepare);
        // The model is bound on the event dispatch thread before the process starts, so it sees
        // the run from its beginning.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                model.bind(process, prepare);
            }
        });
        // The recorder keeps the run's log text, the subprocess types and the end state, which the
        // assertions read.
        final ProcessRecorder recorder = new ProcessRecorder().run(process);
        // The model takes the end of the run on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            // The empty task returns only after every event queued before it has been handled, so
            // the model's end-of-run update is done before the checks.
            public void run() {
            }
        });

        // The step writes its output to a "codegen" folder beside the project file, and the log
        // must name that path.
        File out = new File(project.getFile().getParentFile(), "codegen");
        assertEquals(recorder.fLog.toString(), "finished", recorder.fEnd);
        assertEquals(recorder.fLog.toString(), SubProcessType.WORKFLOW_STEP, recorder.fTypes.get(0));
        assertTrue(recorder.fLog.toString(), recorder.fLog.contains("Prepared " + out.getPath()));
        String config = new String(Files.readAllBytes(new File(out, "codegen_config.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("prefix: gen_\n"));
        // A completed prepare step is what makes generate runnable.
        assertEquals(WorkflowStepResult.COMPLETED, model.getResult(prepare));
        assertTrue(model.isRunnable(generate));
    }

    @Test
    public void aSkippedStepIsSavedAndReadBack() throws Exception {
        Project project = createProject(true);
        File file = project.getFile();
        WorkflowStep verify = project.getConfiguration().getTarget().getWorkflow().getStepByKey("step.verify");
        // A new project starts with the verify step not skipped, so the reload below shows a real
        // change.
        assertFalse(project.getConfiguration().isWorkflowStepSkipped(verify));

        project.getConfiguration().setWorkflowStepSkipped(verify, true);
        ProjectManager.forceSave(project);
        ProjectManager.close(project, false);

        // The reopened project is closed in finally, even when an assertion fails.
        Project reopened = ProjectManager.load(file, false, false);
        try {
            Workflow workflow = reopened.getConfiguration().getTarget().getWorkflow();
            assertTrue(reopened.getConfiguration().isWorkflowStepSkipped(workflow.getStepByKey("step.verify")));
            // Only verify was skipped, so prepare staying unskipped shows the flag is kept per
            // step.
            assertFalse(reopened.getConfiguration().isWorkflowStepSkipped(workflow.getStepByKey("step.prepare")));
        } finally {
            ProjectManager.close(reopened, false);
        }
    }
}

/*
 * Turns a project into a DeploymentProcess whose thread runs dynamic target scripts one after
 * another and tells monitors how the run ended. The public factories choose the main subprocess
 * type, and for packaging, determineRequiredSubProcesses puts a build first when deliverables are
 * missing. The project is then validated, and a build may be added when the build checksum is
 * outdated. scripts and subProcessTypes are parallel lists, matched by index, that the thread
 * walks in order. Each script fills a Script with commands, and executeScript runs those commands
 * one at a time, waiting on each CommandStatusImpl and recording cancel or failure in shared
 * holders.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DynamicFileReference;
import com.mathworks.project.impl.model.DynamicFileSubset;
import com.mathworks.project.impl.model.DynamicTargetScript;
import com.mathworks.project.impl.model.GeneratedReferenceSet;
import com.mathworks.project.impl.model.PackageType;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.util.Holder;
import com.mathworks.util.Log;
import com.mathworks.util.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DeploymentEngine {

    private DeploymentEngine() {
        // Non-instantiable
    }

    public static DeploymentProcess createBuildProcess(Project project) throws InvalidProjectException
    {
        // In every project factory the last argument is true when the target key is
        // "target.mlapps", and in packaging that flag always forces a build first.
        return createProcess(project, SubProcessType.USER_REQUESTED_BUILD, null, null, null, "DeployTool Build Process", null, project.getConfiguration().getTargetKey().equals("target.mlapps"));
    }

    public static DeploymentProcess createPackageProcess(Project project,
                                                         PackageType packageType,
                                                         File packageContentsRoot,
                                                         Predicate<Project> shouldBuild) throws InvalidProjectException
    {
        return createProcess(project, SubProcessType.USER_REQUESTED_PACKAGE, null, packageType, packageContentsRoot, "DeployTool Package Process", shouldBuild, project.getConfiguration().getTargetKey().equals("target.mlapps"));
    }

    public static DeploymentProcess createCustomPackageProcess(Project project) throws InvalidProjectException
    {
        return createProcess(project, SubProcessType.USER_REQUESTED_PACKAGE, null, null, null, "DeployTool Package Process", null, project.getConfiguration().getTargetKey().equals("target.mlapps"));
    }

    /**
     * Runs the given commands in order, each as a WORKFLOW_STEP. The thread is only attached to
     * the process and is not started here.
     */
    public static DeploymentProcess createProcess(Configuration configuration, final Command... commands) {
        final DeploymentProcessImpl process = new DeploymentProcessImpl(configuration, SubProcessType.WORKFLOW_STEP);
        process.setThread(new Thread(new Runnable() {
            public void run() {
                for (Command command : commands) {
                    process.setCurrentSubProcessType(SubProcessType.WORKFLOW_STEP);
                    for (DeploymentProcessMonitor monitor : process.getMonitors())
                        monitor.subProcessStarted(SubProcessType.WORKFLOW_STEP);

                    CommandStatusImpl status = process.setCurrentCommand(command);
                    // A command can report its outcome from another thread, so the engine thread
                    // blocks on the status until it does.
                    command.execute(status);
                    try {
                        status.waitForCompletion();
                    } catch (InterruptedException e) {
                        // Interruption while waiting counts as cancellation.
                        status.canceled();
                    }

                    for (DeploymentProcessMonitor monitor : process.getMonitors()) {
                        if (status.getError() != null) {
                            monitor.failed();
                        } else if (status.isCanceled()) {
                            monitor.canceled();
                        }
                    }
                    // The first command that fails or is canceled ends the run, and its monitors
                    // have already been told; finished is sent only when every command completed.
                    if (status.getError() != null || status.isCanceled()) {
                        return;
                    }
                }
                for (DeploymentProcessMonitor monitor : process.getMonitors())
                    monitor.finished();
            }
        }));
        return process;
    }

    public static DeploymentProcess createWorkflowStepProcess(Project project,
                                                              WorkflowStep workflowStep) throws InvalidProjectException
    {
        return createProcess(project,
                             SubProcessType.WORKFLOW_STEP,
                             workflowStep,
                             null,
                             null,
                             "DeployTool Workflow Step " + workflowStep.getKey(),
                             null,
                             project.getConfiguration().getTargetKey().equals("target.mlapps"));
    }

    private static DeploymentProcess createProcess(Project project,
                                                   SubProcessType mainType,
                                                   final WorkflowStep workflowStep,
                                                   final PackageType packageType,
                                                   final File packageContentsRoot,
                                                   String threadName,
                                                   Predicate<Project> shouldBuild,
                                                   boolean isAppProject) throws InvalidProjectException
    {
        final Configuration configuration = project.getConfiguration();
        final List<DynamicTargetScript> scripts = new ArrayList<DynamicTargetScript>();
        final List<SubProcessType> subProcessTypes = new ArrayList<SubProcessType>();

        // Fills the two parallel lists, with the main script and its type at first and a
        // BUILD_MISSING entry possibly placed in front.
        determineRequiredSubProcesses(project, mainType, workflowStep, subProcessTypes, scripts, isAppProject);

        // The package rules are validated only when packaging comes first; if a missing build was
        // put in front, validation covers the build only. Any ERROR message throws before a
        // process is created.
        validate(project, subProcessTypes.get(0) == SubProcessType.USER_REQUESTED_PACKAGE);

        // A package whose build is there but outdated is built first if shouldBuild says so.
        if (subProcessTypes.get(0) == SubProcessType.USER_REQUESTED_PACKAGE && shouldBuild != null
                && configuration.isBuildChecksumOutdated() && shouldBuild.accept(project)) {
            scripts.add(0, configuration.getTarget().getBuildScript());
            subProcessTypes.add(0, SubProcessType.BUILD_OUTDATED);
        }

        // The process starts out reporting the first subprocess type, such as BUILD_OUTDATED or
        // BUILD_MISSING when a build comes before packaging.
        final DeploymentProcessImpl process = new DeploymentProcessImpl(configuration, subProcessTypes.get(0));

        Thread deploymentThread = new Thread(new Runnable() {
            public void run() {
                // Holders let executeScript signal cancel and failure back to this loop and to the
                // finally block.
                final Holder<Boolean> cancel = new Holder<Boolean>();
                cancel.set(false);
                final Holder<Boolean> fail = new Holder<Boolean>();
                fail.set(false);

                final List<GeneratedReferenceSet> generatedSets = new ArrayList<GeneratedReferenceSet>();

                try {
                    for (int i = 0; i < scripts.size(); ++i) {
                        DynamicTargetScript script = scripts.get(i);
                        SubProcessType type = subProcessTypes.get(i);
                        process.setCurrentSubProcessType(type);
                        for (DeploymentProcessMonitor monitor : process.getMonitors())
                            monitor.subProcessStarted(type);

                        GeneratedReferenceSet generatedDeliverables = null;
                        PackageType scriptPackageType = null;
                        File scriptPackageContentsRoot = null;
                        if (type == SubProcessType.USER_REQUESTED_PACKAGE) {
                            // Only packaging steps get a GeneratedReferenceSet, and each one is
                            // kept so it can be disposed even when a later step throws.
                            generatedDeliverables = new GeneratedReferenceSet(project.getConfiguration());
                            generatedSets.add(generatedDeliverables);
                            scriptPackageType = packageType;
                            scriptPackageContentsRoot = packageContentsRoot;
                        }

                        executeScript(project, process, script, generatedDeliverables, scriptPackageType, scriptPackageContentsRoot, cancel, fail);
                        // After a cancel or failure no later script runs, and the checksum is not
                        // updated.
                        if (cancel.get() || fail.get())
                            break;

                        // Only a build that finished brings the checksum up to date.
                        if (type == SubProcessType.BUILD_OUTDATED
                                || type == SubProcessType.BUILD_MISSING
                                || type == SubProcessType.USER_REQUESTED_BUILD) {
                            configuration.updateBuildChecksum();
                        }
                    }
                } catch (Throwable e) {
                    Log.logException(e);
                    // An unexpected throwable counts as failure unless a cancel was already
                    // recorded, in which case the run stays canceled.
                    fail.set(!cancel.get());
                } finally {
                    for (GeneratedReferenceSet generatedSet : generatedSets) {
                        try {
                            generatedSet.dispose();
                        } catch (IOException e) {
                            Log.logException(e);
                        }
                    }

                    // Each monitor gets exactly one final event, with failure first, then cancel,
                    // then finished.
                    for (DeploymentProcessMonitor monitor : process.getMonitors()) {
                        if (fail.get()) monitor.failed();
                        else if (cancel.get()) monitor.canceled();
                        else monitor.finished();
                    }
                }
            }
        });
        deploymentThread.setName(threadName);
        process.setThread(deploymentThread);
        return process;
    }

    /**
     * Runs every command of one script. Outcomes go only into the cancel and fail holders, and a
     * null script does nothing.
     */
    private static void executeScript(Project project,
                                      DeploymentProcessImpl process,
                                      DynamicTargetScript script,
                                      GeneratedReferenceSet generatedSet,
                                      PackageType packageType,
                                      File packageContentsRoot,
                                      final Holder<Boolean> cancel,
                                      Holder<Boolean> fail)
    {
        if (script == null)
            return;

        Script deploymentScript = new Script();

        // The script writes its commands into deploymentScript through the DeploymentScriptWriter
        // methods, and only after that are they run.
        script.evaluate(project, generatedSet, deploymentScript, packageType, packageContentsRoot);

        for (Iterator<Command> itr = deploymentScript.getCommands().iterator(); itr.hasNext(); ) {
            Command command = itr.next();
            CommandStatusImpl status = process.setCurrentCommand(command);
            try {
                command.execute(status);
                // Each command must report an outcome before the next one starts, so commands
                // never overlap.
                status.waitForCompletion();

                // A canceled command is recorded here; the check below stops the loop once a
                // possible error has been recorded.
                if (status.isCanceled()) {
                    cancel.set(true);
                }

                if (status.getError() != null) {
                    // A command that was both canceled and failed sets both holders, and the
                    // caller then reports it as failed.
                    fail.set(true);
                    break;
                }
            } catch (InterruptedException e) {
                cancel.set(true);
                break;
            } catch (Exception e) {
                fail.set(true);
                break;
            }

            // A canceled command stops the loop. A cancel request during a command counts even
            // when the command reported finished, the last command included.
            if (status.isCanceled() || process.isCancelRequested()) {
                cancel.set(true);
                break;
            }
        }
    }

    /**
     * Adds the main script and its type at index 0; for a package a build script can come in
     * front. For a package of an mlapps project the result is [BUILD_MISSING,
     * USER_REQUESTED_PACKAGE] whatever files exist.
     */
    private static void determineRequiredSubProcesses(Project project,
                                                      SubProcessType processType,
                                                      WorkflowStep workflowStep,
                                                      List<SubProcessType> subProcessTypes,
                                                      List<DynamicTargetScript> scripts,
                                                      boolean isAppProject)
    {
        Configuration configuration = project.getConfiguration();
        Target target = configuration.getTarget();

        boolean isPackage = processType == SubProcessType.USER_REQUESTED_PACKAGE;

        subProcessTypes.add(processType);
        if (isPackage) {
            scripts.add(target.getPackageScript());
        } else if (processType == SubProcessType.WORKFLOW_STEP) {
            // For a workflow step, the script comes from the step and not from the target.
            scripts.add(workflowStep.getScript());
        } else {
            scripts.add(target.getBuildScript());
        }

        if (isPackage) {
            XmlReader xslInput = project.getXslInput();
            boolean buildMissing = isAppProject;
            DynamicFileSubset deliverables = target.getBuildDeliverables();
            // A null deliverable set is treated as empty. The first required deliverable that is
            // missing is enough, and optional ones are ignored.
            for (DynamicFileReference deliverable : deliverables == null ? Collections.<DynamicFileReference>emptySet() : deliverables.evaluate(configuration, configuration.getVariableGraph(), xslInput)) {
                if (!deliverable.isOptional() && !deliverable.getFile().exists()) {
                    buildMissing = true;
                    break;
                }
            }
            if (buildMissing) {
                scripts.add(0, target.getBuildScript());
                subProcessTypes.add(0, SubProcessType.BUILD_MISSING);
            }
         }
    }

    private static void validate(Project project, boolean validatePackage) throws InvalidProjectException {
        // Warnings are allowed. One ERROR throws an exception carrying the full message list,
        // warnings included.
        List<ValidationMessage> validationMessages = ProjectManager.validate(project, validatePackage);
        for (ValidationMessage validationMessage : validationMessages) {
            if (validationMessage.getSeverity() == Severity.ERROR) {
                throw new InvalidProjectException(validationMessages);
            }
        }

    }

    /**
     * Collects commands in the order the target script writes them, and executeScript later runs
     * them in that order.
     */
    private static class Script implements DeploymentScriptWriter {

        private final List<Command> fCommands = new ArrayList<Command>();

        /**
         * Starts with the commands of the given scripts, in argument order.
         */
        Script(Script... scripts) {
            for (Script script : scripts) {
                fCommands.addAll(script.getCommands());
            }
        }

        List<Command> getCommands() {
            // Returns a copy, so iterating it is unaffected by later writes.
            return new ArrayList<Command>(fCommands);
        }

        public void writeMatlabCommand(String matlabCommand, boolean hidden, boolean logDisplay) {
            fCommands.add(new MatlabCommand(matlabCommand, hidden, logDisplay));
        }

        public void writeAntScript(String buildXml) {
            // AntCommand parses the XML at once, so invalid XML throws here while the script is
            // evaluated.
            fCommands.add(new AntCommand(buildXml));
        }

        public void writeArbitraryCommand(Command command) {
            fCommands.add(command);
        }
    }
}

package com.mathworks.project.impl.workflowui;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.project.impl.model.WorkflowStepResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Run state of a project's workflow: the step running and its process, and the result of each
 * step run in this dialog. A step may run when nothing runs, it is not skipped, and each step it
 * depends on has completed, is skipped or is optional. A step without declared dependencies
 * depends on every step before it in the workflow. Change events are fired on the event dispatch
 * thread, whenever a step starts or ends and whenever a skip flag changes.
 */
public final class WorkflowModel {

    private final Configuration fConfiguration;
    private final Map<WorkflowStep, List<WorkflowStep>> fDependencies;
    private final Map<WorkflowStep, WorkflowStepResult> fResults;
    private final List<ChangeListener> fListeners;
    private final PropertyChangeListener fSkipListener;
    private WorkflowStep fRunningStep;
    private DeploymentProcess fCurrentProcess;

    public WorkflowModel(final Configuration configuration) {
        fConfiguration = configuration;
        fDependencies = new HashMap<WorkflowStep, List<WorkflowStep>>();
        fResults = new HashMap<WorkflowStep, WorkflowStepResult>();
        fListeners = new CopyOnWriteArrayList<ChangeListener>();

        if (fConfiguration.getTarget().getWorkflow() != null) {
            addDependencies(new ArrayList<WorkflowStep>(), fConfiguration.getTarget().getWorkflow().getSteps());
        }

        fSkipListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                if (fConfiguration.isWorkflowStepSkippedEvent(event)) {
                    fireChange();
                }
            }
        };
        fConfiguration.addPropertyChangeListener(fSkipListener);
    }

    /**
     * The steps before a step are those before it at its own level and the levels above it, and
     * the sub-steps of those: for A(a1, a2) then B, a2 follows a1, and B follows a1, a2 and A.
     */
    private void addDependencies(final List<WorkflowStep> previousSteps, final List<WorkflowStep> steps) {
        for (WorkflowStep step : steps) {
            final List<WorkflowStep> declared = step.getDependencies();
            fDependencies.put(step, declared != null ? declared : new ArrayList<WorkflowStep>(previousSteps));
            addDependencies(previousSteps, step.getSubSteps());
            previousSteps.add(step);
        }
    }

    public WorkflowStep getRunningStep() {
        return fRunningStep;
    }

    public DeploymentProcess getCurrentProcess() {
        return fCurrentProcess;
    }

    public boolean isRunnable(final WorkflowStep step) {
        if (fCurrentProcess != null || !step.isRunnableOrGroup() || fConfiguration.isWorkflowStepSkipped(step)) {
            return false;
        }
        for (WorkflowStep dependency : getDependencies(step)) {
            if (!isDone(dependency)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A dependency that is no step (an unknown key) is no obstacle, nor is a step that runs
     * nothing itself once its sub-steps are done.
     */
    private boolean isDone(final WorkflowStep step) {
        if (step == null || step.isOptional() || fConfiguration.isWorkflowStepSkipped(step)) {
            return true;
        }
        if (!step.isRunnable()) {
            for (WorkflowStep subStep : step.getSubSteps()) {
                if (!isDone(subStep)) {
                    return false;
                }
            }
            return true;
        }
        final WorkflowStepResult result = fResults.get(step);
        return result == WorkflowStepResult.COMPLETED || result == WorkflowStepResult.WARNING;
    }

    private List<WorkflowStep> getDependencies(final WorkflowStep step) {
        final List<WorkflowStep> dependencies = fDependencies.get(step);
        return dependencies == null ? new ArrayList<WorkflowStep>() : dependencies;
    }

    /**
     * Steps that depend on the given step, directly or through other steps, in workflow order.
     */
    public List<WorkflowStep> getDependents(final WorkflowStep step) {
        final List<WorkflowStep> dependents = new ArrayList<WorkflowStep>();
        if (fConfiguration.getTarget().getWorkflow() == null) {
            return dependents;
        }
        final List<WorkflowStep> reached = new ArrayList<WorkflowStep>();
        reached.add(step);
        // A declared dependency may come later in the workflow than its dependent, so the walk
        // repeats until it adds nothing.
        boolean added = true;
        while (added) {
            added = false;
            for (WorkflowStep candidate : fConfiguration.getTarget().getWorkflow().getFlattenedSteps()) {
                if (!reached.contains(candidate)) {
                    for (WorkflowStep dependency : getDependencies(candidate)) {
                        if (reached.contains(dependency)) {
                            reached.add(candidate);
                            added = true;
                            break;
                        }
                    }
                }
            }
        }
        for (WorkflowStep candidate : fConfiguration.getTarget().getWorkflow().getFlattenedSteps()) {
            if (candidate != step && reached.contains(candidate)) {
                dependents.add(candidate);
            }
        }
        return dependents;
    }

    /**
     * Steps that run something, are not done and that the step depends on, directly or through
     * other steps, in workflow order. A group the step depends on brings its sub-steps.
     */
    public List<WorkflowStep> getUndoneDependencies(final WorkflowStep step) {
        final List<WorkflowStep> reached = new ArrayList<WorkflowStep>();
        addDependenciesOf(step, reached);
        final List<WorkflowStep> undone = new ArrayList<WorkflowStep>();
        for (WorkflowStep candidate : fConfiguration.getTarget().getWorkflow().getFlattenedSteps()) {
            if (reached.contains(candidate) && candidate.isRunnable() && !isDone(candidate)) {
                undone.add(candidate);
            }
        }
        return undone;
    }

    private void addDependenciesOf(final WorkflowStep step, final List<WorkflowStep> reached) {
        final List<WorkflowStep> steps = new ArrayList<WorkflowStep>(getDependencies(step));
        steps.addAll(step.getSubSteps());
        for (WorkflowStep dependency : steps) {
            if (dependency != null && !reached.contains(dependency)) {
                reached.add(dependency);
                addDependenciesOf(dependency, reached);
            }
        }
    }

    /**
     * SKIPPED for a skipped step, DEFAULT for a step not run in this dialog or cancelled.
     */
    public WorkflowStepResult getResult(final WorkflowStep step) {
        if (fConfiguration.isWorkflowStepSkipped(step)) {
            return WorkflowStepResult.SKIPPED;
        }
        final WorkflowStepResult result = fResults.get(step);
        return result == null ? WorkflowStepResult.DEFAULT : result;
    }

    /**
     * Forgets the step's result. Returns whether it had one.
     */
    public boolean clearResult(final WorkflowStep step) {
        final boolean hadResult = fResults.remove(step) != null;
        if (hadResult) {
            fireChange();
        }
        return hadResult;
    }

    /**
     * Makes the step the running one until its process ends. The process ends with COMPLETED,
     * with WARNING when it wrote errors, with ERROR when it failed, and a cancelled step is left
     * without a result. Must be called on the event dispatch thread, before the process starts.
     */
    public void bind(final DeploymentProcess process, final WorkflowStep step) {
        fResults.remove(step);
        fRunningStep = step;
        fCurrentProcess = process;

        process.addMonitor(new DeploymentProcessMonitor() {
            private volatile boolean iHadError;

            public void subProcessStarted(SubProcessType subProcessType) {
            }

            public void commandStarted(String commandLabel) {
            }

            public void commandOutput(String line) {
            }

            public void commandError(String line) {
                iHadError = true;
            }

            public void finished() {
                end(iHadError ? WorkflowStepResult.WARNING : WorkflowStepResult.COMPLETED);
            }

            public void failed() {
                end(WorkflowStepResult.ERROR);
            }

            public void canceled() {
                end(null);
            }

            private void end(final WorkflowStepResult result) {
                process.removeMonitor(this);
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        // Only the first end of the process counts.
                        if (fCurrentProcess == process) {
                            if (result != null) {
                                fResults.put(step, result);
                            }
                            fRunningStep = null;
                            fCurrentProcess = null;
                            fireChange();
                        }
                    }
                });
            }
        });

        fireChange();
    }

    public void addChangeListener(final ChangeListener listener) {
        fListeners.add(listener);
    }

    public void removeChangeListener(final ChangeListener listener) {
        fListeners.remove(listener);
    }

    private void fireChange() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                final ChangeEvent event = new ChangeEvent(WorkflowModel.this);
                for (ChangeListener listener : fListeners) {
                    listener.stateChanged(event);
                }
            }
        });
    }

    public void dispose() {
        fConfiguration.removePropertyChangeListener(fSkipListener);
        fListeners.clear();
    }
}

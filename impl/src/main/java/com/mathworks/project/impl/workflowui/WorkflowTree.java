/*
 * Keeps the tree, step visibility and the run queue in line with the configuration and the
 * WorkflowModel. updateVisibility caches each step's visibility in a map from its visible
 * attribute. The tree model filters children through that map on every query, and reload fires a
 * structure change when the map has changed. A run builds a queue of runnable steps. runNext then
 * takes one step at a time, clears outdated results, asks the runner for a process and chains the
 * next step from that process's end on the event dispatch thread. Model change events only
 * repaint, which is enough for the result icons.
 */
package com.mathworks.project.impl.workflowui;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.util.Converter;
import com.mathworks.util.ParameterRunnable;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of the visible workflow steps, each shown with the icon of its result. Selecting a step
 * hands it to the selector; running a step or a group asks the runner for each step's process
 * (null stops the run) and starts them one after another, each after the one before has
 * finished. Before a step runs, it and the steps depending on it lose their results and are
 * handed to the resetter. The first step is selected on construction.
 */
public final class WorkflowTree {

    private final Configuration fConfiguration;
    private final WorkflowModel fModel;
    /**
     * Gets the step whenever the selection moves to a step, including the selections made by
     * runNext and reload.
     */
    private final ParameterRunnable<WorkflowStep> fSelector;
    /**
     * The process it returns is started here, only after this tree has added its own monitor to
     * it.
     */
    private final Converter<WorkflowStep, DeploymentProcess> fRunner;
    /**
     * Called only for steps that had a result in the model when they were cleared.
     */
    private final ParameterRunnable<WorkflowStep> fResetter;
    /**
     * Run whenever the tree's height may change: on expand, on collapse and after a reload.
     */
    private final Runnable fResizeHandler;
    private final List<WorkflowStep> fAllSteps;
    /**
     * A step missing from this map counts as shown.
     */
    private final Map<WorkflowStep, Boolean> fVisibility;
    private final StepTreeModel fTreeModel;
    private final JTree fTree;
    private final ChangeListener fModelListener;
    private final PropertyChangeListener fVisibilityListener;
    private final TreeSelectionListener fSelectionListener;
    private final TreeExpansionListener fExpansionListener;
    /**
     * Steps still to run in the current run; null when no run is going on.
     */
    private List<WorkflowStep> fQueue;

    public WorkflowTree(final Configuration configuration,
                        final WorkflowModel model,
                        final ParameterRunnable<WorkflowStep> selector,
                        final Converter<WorkflowStep, DeploymentProcess> runner,
                        final ParameterRunnable<WorkflowStep> resetter,
                        final Runnable resizeHandler) {
        fConfiguration = configuration;
        fModel = model;
        fSelector = selector;
        fRunner = runner;
        fResetter = resetter;
        fResizeHandler = resizeHandler;
        // The target must have a workflow here, since its steps are read without a null check.
        fAllSteps = fConfiguration.getTarget().getWorkflow().getFlattenedSteps();
        fVisibility = new HashMap<WorkflowStep, Boolean>();
        // Filled before the tree model exists, so the very first queries already see every step's
        // visibility.
        updateVisibility();

        fTreeModel = new StepTreeModel();
        fTree = new JTree(fTreeModel);
        fTree.setName("WorkflowTree");
        fTree.setRootVisible(false);
        fTree.setShowsRootHandles(true);
        fTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        fTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                if (value instanceof WorkflowStep) {
                    // The icon is taken from the model's current result at each paint, so a
                    // repaint after a model change is enough to update it.
                    setIcon(fModel.getResult((WorkflowStep) value).getIcon());
                }
                return this;
            }
        });
        // The loop reads getRowCount on each pass, and expanding a row adds rows below it, so
        // nested groups open as well.
        expandAll();

        fSelectionListener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                final TreePath path = fTree.getSelectionPath();
                // A deselection, or a path ending at the hidden root, makes no call to the
                // selector.
                if (path != null && path.getLastPathComponent() instanceof WorkflowStep) {
                    fSelector.run((WorkflowStep) path.getLastPathComponent());
                }
            }
        };
        fTree.addTreeSelectionListener(fSelectionListener);

        fExpansionListener = new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                fResizeHandler.run();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                fResizeHandler.run();
            }
        };
        fTree.addTreeExpansionListener(fExpansionListener);

        fModelListener = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                fTree.repaint();
            }
        };
        fModel.addChangeListener(fModelListener);

        // Steps may be shown or hidden by the project's values.
        fVisibilityListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                // Skip-flag events are left to WorkflowModel, whose change events already repaint
                // the tree. Any other property change makes visibility be evaluated again.
                if (!fConfiguration.isWorkflowStepSkippedEvent(event)) {
                    // The tree is only changed from a task posted to the event dispatch thread,
                    // whatever thread fires the property change.
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            if (updateVisibility()) {
                                reload();
                            }
                        }
                    });
                }
            }
        };
        // The listener is added only when some step has a visibility condition; dispose removes it
        // in either case.
        if (hasVisibilityConditions()) {
            fConfiguration.addPropertyChangeListener(fVisibilityListener);
        }

        if (fTree.getRowCount() > 0) {
            fTree.setSelectionRow(0);
        }
    }

    public JComponent getComponent() {
        return fTree;
    }

    /**
     * Runs the step, or each step of a group in turn, leaving out skipped steps. With
     * includeDependencies the steps the step depends on that are not done run first. Nothing
     * happens while a step is running.
     */
    public void run(final WorkflowStep step, final boolean includeDependencies) {
        // fQueue also blocks a second run in the moment between one step's process ending and the
        // next process being created.
        if (fModel.getCurrentProcess() != null || fQueue != null) {
            return;
        }

        final List<WorkflowStep> queue = new ArrayList<WorkflowStep>();
        if (includeDependencies) {
            // getUndoneDependencies gives the steps in workflow order, so dependencies come before
            // the step itself.
            for (WorkflowStep dependency : fModel.getUndoneDependencies(step)) {
                if (!fConfiguration.isWorkflowStepSkipped(dependency)) {
                    queue.add(dependency);
                }
            }
        }
        // The step itself goes last. addStepsToRun does not add a step that is already queued, so
        // a dependency shared with a group runs once.
        addStepsToRun(queue, step);

        fQueue = queue;
        runNext();
    }

    private void addStepsToRun(final List<WorkflowStep> queue, final WorkflowStep step) {
        // A skipped group leaves out all of its sub-steps; a group that is not skipped adds its
        // runnable sub-steps in tree order, going down into nested groups.
        if (fConfiguration.isWorkflowStepSkipped(step)) {
            return;
        }
        if (step.isRunnable()) {
            if (!queue.contains(step)) {
                queue.add(step);
            }
        } else {
            for (WorkflowStep subStep : step.getSubSteps()) {
                addStepsToRun(queue, subStep);
            }
        }
    }

    private void runNext() {
        // An empty queue ends the run by setting fQueue to null, which lets run start a new run.
        if (fQueue == null || fQueue.isEmpty()) {
            fQueue = null;
            return;
        }

        final WorkflowStep step = fQueue.remove(0);
        // Before a step runs, it and every step depending on it lose their results. Example: if B
        // and C depend on A and only A and B have results, rerunning A hands A and B to the
        // resetter but not C.
        final List<WorkflowStep> outdated = new ArrayList<WorkflowStep>();
        outdated.add(step);
        outdated.addAll(fModel.getDependents(step));
        for (WorkflowStep outdatedStep : outdated) {
            if (fModel.clearResult(outdatedStep)) {
                fResetter.run(outdatedStep);
            }
        }

        // The running step is shown, so its output and its Cancel button are in view.
        select(step);

        final DeploymentProcess process = fRunner.convert(step);
        // A null process ends the whole run and drops the steps still queued.
        if (process == null) {
            fQueue = null;
            return;
        }

        // The monitor goes on before start, so the process's end cannot be missed.
        process.addMonitor(new DeploymentProcessMonitor() {
            // Set only inside the task posted to the event dispatch thread, so a later end report
            // posted for the same process finds it true and does nothing.
            private boolean iEnded;

            public void subProcessStarted(SubProcessType subProcessType) {
            }

            public void commandStarted(String commandLabel) {
            }

            public void commandOutput(String line) {
            }

            public void commandError(String line) {
            }

            public void finished() {
                end(true);
            }

            public void failed() {
                end(false);
            }

            public void canceled() {
                end(false);
            }

            private void end(final boolean succeeded) {
                process.removeMonitor(this);
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        // Only the first end of the process counts; a failed or cancelled step
                        // stops the run.
                        if (!iEnded) {
                            iEnded = true;
                            if (succeeded) {
                                // On success the next queued step is taken; when the queue is
                                // empty, that call ends the run.
                                runNext();
                            } else {
                                // Dropping the queue discards the remaining steps and lets a new
                                // run begin.
                                fQueue = null;
                            }
                        }
                    }
                });
            }
        });
        process.start();
    }

    private void select(final WorkflowStep step) {
        final TreePath path = getPath(step);
        if (path != null) {
            fTree.setSelectionPath(path);
            fTree.scrollPathToVisible(path);
        }
    }

    /**
     * The path of a shown step, or null for a hidden one.
     */
    private TreePath getPath(final WorkflowStep step) {
        final List<Object> path = new ArrayList<Object>();
        // Walks from the step up through its parents and puts each at the front, so the path runs
        // root, top-level step, and so on down to the step. A hidden ancestor hides the step too.
        for (WorkflowStep node = step; node != null; node = node.getParent()) {
            if (!isVisible(node)) {
                return null;
            }
            path.add(0, node);
        }
        path.add(0, fTreeModel.getRoot());
        return new TreePath(path.toArray());
    }

    private boolean hasVisibilityConditions() {
        for (WorkflowStep step : fAllSteps) {
            if (step.getVisibleAttribute() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates each step's visibility. Returns whether any changed.
     */
    private boolean updateVisibility() {
        boolean changed = false;
        for (WorkflowStep step : fAllSteps) {
            // Called for every step, even one whose visible attribute is null, so evaluateBoolean
            // must return a non-null Boolean for it.
            final Boolean visible = fConfiguration.evaluateBoolean(step.getVisibleAttribute());
            // Map.put returns the previous value, which is null on the first pass;
            // visible.equals(null) is false, so the first call reports a change.
            if (!visible.equals(fVisibility.put(step, visible))) {
                changed = true;
            }
        }
        return changed;
    }

    private boolean isVisible(final WorkflowStep step) {
        // Only an explicit FALSE hides a step; a step with no entry counts as shown.
        return !Boolean.FALSE.equals(fVisibility.get(step));
    }

    /**
     * Rebuilds the tree after steps were shown or hidden, keeping the selected step when it is
     * still shown and the first step otherwise.
     */
    private void reload() {
        // The selection is read first because the structure change resets the tree's selection and
        // expansion; expandAll then opens the rows again.
        final TreePath selected = fTree.getSelectionPath();
        fTreeModel.fireStructureChanged();
        expandAll();
        // The old step's path is worked out again, since it may now be hidden or pass through a
        // hidden parent.
        final TreePath path = selected == null ? null : getPath((WorkflowStep) selected.getLastPathComponent());
        if (path != null) {
            fTree.setSelectionPath(path);
        } else if (fTree.getRowCount() > 0) {
            fTree.setSelectionRow(0);
        }
        fResizeHandler.run();
    }

    private void expandAll() {
        for (int row = 0; row < fTree.getRowCount(); row++) {
            fTree.expandRow(row);
        }
    }

    public void dispose() {
        fModel.removeChangeListener(fModelListener);
        fConfiguration.removePropertyChangeListener(fVisibilityListener);
        fTree.removeTreeSelectionListener(fSelectionListener);
        fTree.removeTreeExpansionListener(fExpansionListener);
        // With no queue left, a process that ends later makes runNext return without starting
        // another step.
        fQueue = null;
    }

    /**
     * The shown steps under a hidden root: the workflow's top-level steps, and each step's
     * sub-steps.
     */
    private final class StepTreeModel implements TreeModel {
        /**
         * A plain object serves as the hidden root, and getChildren recognises it by identity.
         */
        private final Object fRoot = new Object();
        private final List<TreeModelListener> fListeners = new ArrayList<TreeModelListener>();

        /**
         * Worked out again on each call from the workflow and the visibility map, so the model
         * holds no copy of the tree. Child indices count shown siblings only.
         */
        private List<WorkflowStep> getChildren(final Object parent) {
            final List<WorkflowStep> steps = parent == fRoot ?
                    fConfiguration.getTarget().getWorkflow().getSteps() : ((WorkflowStep) parent).getSubSteps();
            final List<WorkflowStep> shown = new ArrayList<WorkflowStep>();
            for (WorkflowStep step : steps) {
                if (isVisible(step)) {
                    shown.add(step);
                }
            }
            return shown;
        }

        public Object getRoot() {
            return fRoot;
        }

        public Object getChild(Object parent, int index) {
            return getChildren(parent).get(index);
        }

        public int getChildCount(Object parent) {
            return getChildren(parent).size();
        }

        /**
         * A group whose sub-steps are all hidden is shown as a leaf.
         */
        public boolean isLeaf(Object node) {
            return getChildren(node).isEmpty();
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public int getIndexOfChild(Object parent, Object child) {
            return getChildren(parent).indexOf(child);
        }

        public void addTreeModelListener(TreeModelListener listener) {
            fListeners.add(listener);
        }

        public void removeTreeModelListener(TreeModelListener listener) {
            fListeners.remove(listener);
        }

        void fireStructureChanged() {
            // A single event for the root tells listeners that the whole tree may have changed.
            final TreeModelEvent event = new TreeModelEvent(this, new Object[] {fRoot});
            // Loops over a copy, so a listener can add or remove listeners while handling the
            // event.
            for (TreeModelListener listener : new ArrayList<TreeModelListener>(fListeners)) {
                listener.treeStructureChanged(event);
            }
        }
    }
}

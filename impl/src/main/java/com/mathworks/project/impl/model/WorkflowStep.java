/*
 * Describes one step of a workflow and places it in a tree of steps that Swing can show through
 * the TreeNode interface. The constructor copies the dependency, sub-step and output-tab lists,
 * and their getters hand out fresh copies, while param sets are stored and returned as passed. The
 * constructor leaves the parent link empty, so whoever builds the tree must call setParent on each
 * sub-step before getParent or getParentHierachy give useful answers. Every TreeNode method reads
 * the children through getSubSteps, so each call works on a new copy of the sub-step list.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.workflowui.OutputTabDefinition;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

public final class WorkflowStep implements TreeNode {

    private final String fKey;
    private final String fName;
    private final String fDescription;
    private final String fOptionsWidgetClassName;
    private final String fWidgetClassName;
    private final List<ParamSet> fParamSets;
    private final boolean fOptional;
    private final List<WorkflowStep> fDependencies;
    private final List<WorkflowStep> fSubSteps;
    private final List<OutputTabDefinition> fOutputTabs;
    private final DynamicTargetScript fScript;
    private final boolean fSkippedByDefault;
    private final boolean fSkippable;
    private final DynamicTargetAttribute fVisible;
    private final String fControlWidgetClassName;
    /**
     * Null for a root step, and for any step whose parent was never assigned with setParent.
     */
    private WorkflowStep fParent;
    private String fHelpKey;

    public WorkflowStep(final String key,
                        final String name,
                        final String description,
                        final String optionsWidgetClassName,
                        final String widgetClassName,
                        final List<ParamSet> paramSets,
                        final boolean isOptional,
                        final boolean isSkippable,
                        final boolean isSkippedByDefault,
                        final DynamicTargetAttribute visible,
                        final DynamicTargetScript script,
                        final List<WorkflowStep> dependencies,
                        final List<WorkflowStep> subSteps,
                        final List<OutputTabDefinition> outputTabs,
                        final String controlWidgetClassName,
                        final String helpKey) {
        fKey = key;
        fName = name;
        fDescription = description;
        fScript = script;
        fOptionsWidgetClassName = optionsWidgetClassName;
        fWidgetClassName = widgetClassName;
        fParamSets = paramSets;
        fOptional = isOptional;
        // A null dependency list stays null, so callers can tell no dependencies from an empty
        // list; sub-steps and output tabs get no such check, and a null for either throws
        // NullPointerException here.
        fDependencies = dependencies == null ? null : new ArrayList<WorkflowStep>(dependencies);
        fSubSteps = new ArrayList<WorkflowStep>(subSteps);
        fSkippable = isSkippable;
        fSkippedByDefault = isSkippedByDefault;
        fParent = null;
        fVisible = visible;
        fOutputTabs = new ArrayList<OutputTabDefinition>(outputTabs);
        fControlWidgetClassName = controlWidgetClassName;
        fHelpKey = helpKey;
    }

    public String getHelpKey() {
        return fHelpKey;
    }

    public void setParent(final WorkflowStep parent) {
        fParent = parent;
    }

    @Override
    public TreeNode getChildAt(int i) {
        // Throws IndexOutOfBoundsException when i is outside 0 to getChildCount() minus one.
        return this.getSubSteps().get(i);
    }

    @Override
    public int getChildCount() {
        return this.getSubSteps().size();
    }

    @Override
    public WorkflowStep getParent() {
        return fParent;
    }

    @Override
    public int getIndex(TreeNode node) {
        // indexOf compares with equals, which this class does not override, so only the same step
        // object matches and any other node gives -1.
        return this.getSubSteps().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        // Reports true even when the step has no sub-steps; isLeaf is what tells the two apart.
        return true;
    }

    @Override
    public boolean isLeaf() {
        return this.getSubSteps().isEmpty();
    }

    @Override
    public Enumeration children() {
        final Iterator it = this.getSubSteps().iterator();

        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public Object nextElement() {
                return it.next();
            }
        };
    }

    /*
     * This function searches all params of this step for the given key and
     * returns the first match, or null if none is found.
     */
    public Param getParam(final String key) {
        // Param sets are searched in list order, and params within each set in order, so with key
        // "out" in both the first and second set the first set's param is returned.
        for (final ParamSet paramSet : this.getParamSets()) {
            for (final Param param : paramSet.getParams()) {
                if (param.getKey().equals(key)) {
                    return param;
                }
            }
        }

        return null;
    }

    public DynamicTargetAttribute getVisibleAttribute() {
        return fVisible;
    }

    public List<WorkflowStep> getParentHierachy() {
        final List<WorkflowStep> parents = new ArrayList<WorkflowStep>();

        WorkflowStep parent = fParent;
        // Walks upward one link at a time, so for step C under B under A the result is [B, A]:
        // nearest parent first, root last, and empty for a root.
        while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
        }

        return parents;
    }

    public boolean isSkippable() {
        return fSkippable;
    }

    public boolean isSkippedByDefault() {
        return fSkippedByDefault;
    }

    /* Getters */

    public String getKey() {
        return fKey;
    }

    public String getName() {
        return fName;
    }

    public String getDescription() {
        return fDescription;
    }

    public String getOptionsWidgetClassName() {
        return fOptionsWidgetClassName;
    }

    public String getWidgetClassName() {
        return fWidgetClassName;
    }

    public List<ParamSet> getParamSets() {
        return fParamSets;
    }

    public boolean isOptional() {
        return fOptional;
    }

    public DynamicTargetScript getScript() {
        return fScript;
    }

    public List<WorkflowStep> getDependencies() {
        /* copy out */
        return fDependencies == null ? null : new ArrayList<WorkflowStep>(fDependencies);
    }

    public List<WorkflowStep> getSubSteps() {
        /* copy out */
        return new ArrayList<WorkflowStep>(fSubSteps);
    }

    public List<OutputTabDefinition> getOutputTabs() {
        return new ArrayList<OutputTabDefinition>(fOutputTabs);
    }

    public String getControlWidgetClassName() {
        return fControlWidgetClassName;
    }

    public boolean isRunnable() {
        // A step can run when it has a script or a widget class name; either alone is enough.
        return (fScript != null) || fWidgetClassName != null;
    }

    public boolean isRunnableOrGroup() {
        // Adds steps that only group sub-steps, so a step with neither script nor widget but with
        // children still counts.
        return isRunnable() || !fSubSteps.isEmpty();
    }


    @Override
    public String toString() {
        // Tree renderers that fall back to toString show the step's name.
        return this.getName();
    }
}

package com.mathworks.project.impl.workflowui;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.impl.logui.BufferedLogSource;
import com.mathworks.project.impl.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The output of one workflow step: its log, kept across runs until the next run starts, and the
 * extra output tabs the step defines. An extra tab's widget class needs a public constructor
 * taking a ReadableConfiguration and must implement ProjectComponent; any failure becomes
 * IllegalStateException.
 */
public final class OutputAreaModel {

    private final Project fProject;
    private final boolean fIncludeDefaultOutput;
    private final BufferedLogSource fLogSource;
    private final List<OutputTabDefinition> fExtraTabDefinitions;
    private final List<ProjectComponent> fExtraTabs;

    public OutputAreaModel(final Project project, final boolean includeDefaultOutput) {
        fProject = project;
        fIncludeDefaultOutput = includeDefaultOutput;
        fLogSource = new BufferedLogSource();
        fExtraTabDefinitions = new ArrayList<OutputTabDefinition>();
        fExtraTabs = new ArrayList<ProjectComponent>();
    }

    public void addExtraTab(final OutputTabDefinition definition) {
        final ProjectComponent tab;
        try {
            tab = (ProjectComponent) Class.forName(definition.getClassName()).getConstructor(ReadableConfiguration.class).newInstance(fProject.getConfiguration());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fExtraTabDefinitions.add(definition);
        fExtraTabs.add(tab);
    }

    /**
     * Whether the step's log is shown, as the first tab.
     */
    public boolean includesDefaultOutput() {
        return fIncludeDefaultOutput;
    }

    public BufferedLogSource getLogSource() {
        return fLogSource;
    }

    /**
     * Definitions of the extra tabs, in the order of getExtraTabs.
     */
    public List<OutputTabDefinition> getExtraTabDefinitions() {
        return new ArrayList<OutputTabDefinition>(fExtraTabDefinitions);
    }

    public List<ProjectComponent> getExtraTabs() {
        return new ArrayList<ProjectComponent>(fExtraTabs);
    }

    public void dispose() {
        fLogSource.unbind();
        for (ProjectComponent tab : fExtraTabs) {
            tab.dispose();
        }
        fExtraTabs.clear();
        fExtraTabDefinitions.clear();
    }
}

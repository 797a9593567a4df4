/*
 * Keeps the ordered top-level steps and an index from step key to step, built once in the
 * constructor from a depth-first walk in which each step comes before its sub-steps. When two
 * steps share a key, the later one in that walk holds the index entry.
 */
package com.mathworks.project.impl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Workflow {

	private final List<WorkflowStep> fSteps;
	private final Map<String, WorkflowStep> fStepsByKey;
	
	public Workflow(final List<WorkflowStep> steps) {
		fSteps = new ArrayList<WorkflowStep>(steps);
		fStepsByKey = new HashMap<String, WorkflowStep>();
		for (final WorkflowStep step : getFlattenedSteps()) {
			fStepsByKey.put(step.getKey(), step);
		}
	}
	
	public WorkflowStep getStepByKey(final String key) {
		return fStepsByKey.get(key);
	}
	
	public List<WorkflowStep> getSteps() {
		return new ArrayList<WorkflowStep>(fSteps);
	}
	
	public List<WorkflowStep> getFlattenedSteps() {
		final ArrayList<WorkflowStep> output = new ArrayList<WorkflowStep>();
		flatten(output, getSteps());
		return output;
	}
	
	private static void flatten(final List<WorkflowStep> output, final List<WorkflowStep> input) {
		for (final WorkflowStep step : input) {
			output.add(step);
			flatten(output, step.getSubSteps());
		}
	}
}

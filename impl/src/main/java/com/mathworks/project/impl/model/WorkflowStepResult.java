/*
 * Lists the outcomes a workflow step can end with and binds each to the icon shown for it; SKIPPED
 * reuses the warning icon, so it looks like WARNING.
 */
package com.mathworks.project.impl.model;

import com.mathworks.common.icons.ProjectIcon;

import javax.swing.Icon;

public enum WorkflowStepResult {
    COMPLETED(ProjectIcon.WORKFLOW_STEP_PASSED.getIcon()),
    ERROR(ProjectIcon.WORKFLOW_STEP_FAILED.getIcon()),
    WARNING(ProjectIcon.WORKFLOW_STEP_WARNING.getIcon()),
    SKIPPED(ProjectIcon.WORKFLOW_STEP_WARNING.getIcon()),
    DEFAULT(ProjectIcon.WORKFLOW_STEP.getIcon());

    private final Icon fIcon;

    private WorkflowStepResult(final Icon icon) {
        fIcon = icon;
    }

    public Icon getIcon() {
        return fIcon;
    }
}

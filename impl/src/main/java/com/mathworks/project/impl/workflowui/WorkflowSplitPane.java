package com.mathworks.project.impl.workflowui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * Vertical split of the workflow dialog's right side: the step options above, the output below.
 * Extra height goes to both halves alike.
 */
public final class WorkflowSplitPane {

    private final JSplitPane fSplitPane;

    public WorkflowSplitPane(final Component top, final Component bottom) {
        fSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);
        fSplitPane.setName("WorkflowSplitPane");
        fSplitPane.setResizeWeight(0.5);
        fSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        fSplitPane.setOpaque(false);
    }

    public JComponent getComponent() {
        return fSplitPane;
    }
}

package com.mathworks.project.impl.workflowui;

import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTabbedPane;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.logui.BuildProgressTextArea;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Output pane of the workflow dialog: the given buttons panel on top and, below it, the output of
 * the model set last, that is the step log and the step's extra tabs. A single output is shown as
 * it is; several go into tabs, the log first.
 */
public final class OutputArea {

    private final MJPanel fComponent;
    private final MJPanel fContent;
    private final BuildProgressTextArea fTextArea;
    private final MJScrollPane fLogScrollPane;
    private OutputAreaModel fModel;

    public OutputArea(final JComponent buttonsPanel) {
        fTextArea = new BuildProgressTextArea();
        fLogScrollPane = new MJScrollPane(fTextArea.getComponent());
        fLogScrollPane.setName("workflow.output.log");

        fContent = new MJPanel(new BorderLayout(0, 0));
        fComponent = new MJPanel(new BorderLayout(0, 3));
        fComponent.setName("workflow.output");
        fComponent.add(buttonsPanel, BorderLayout.NORTH);
        fComponent.add(fContent, BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return fComponent;
    }

    /**
     * Shows the model's outputs. The model's log is bound to the log view, and a model shown
     * before is unbound from it.
     */
    public void setModel(final OutputAreaModel model) {
        if (fModel != null) {
            fModel.getLogSource().unbind();
        }
        fModel = model;

        final List<String> titles = new ArrayList<String>();
        final List<Component> outputs = new ArrayList<Component>();
        if (model.includesDefaultOutput()) {
            titles.add(BuiltInResources.getString("workflow.output.tab"));
            outputs.add(fLogScrollPane);
            model.getLogSource().bind(fTextArea.getDisplay());
        }
        final List<OutputTabDefinition> definitions = model.getExtraTabDefinitions();
        final List<ProjectComponent> tabs = model.getExtraTabs();
        for (int i = 0; i < tabs.size(); i++) {
            titles.add(definitions.get(i).getTitle());
            outputs.add(tabs.get(i).getComponent());
        }

        fContent.removeAll();
        if (outputs.size() == 1) {
            fContent.add(outputs.get(0), BorderLayout.CENTER);
        } else if (outputs.size() > 1) {
            final MJTabbedPane tabbedPane = new MJTabbedPane(SwingConstants.TOP);
            tabbedPane.setName("workflow.output.tabs");
            for (int i = 0; i < outputs.size(); i++) {
                tabbedPane.addTab(titles.get(i), outputs.get(i));
            }
            fContent.add(tabbedPane, BorderLayout.CENTER);
        }
        fContent.revalidate();
        fContent.repaint();
    }

    public void dispose() {
        if (fModel != null) {
            fModel.getLogSource().unbind();
            fModel = null;
        }
        fContent.removeAll();
        fTextArea.dispose();
    }
}

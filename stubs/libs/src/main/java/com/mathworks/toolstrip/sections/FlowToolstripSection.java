/*
 * Stand-in for the maker's library: a toolstrip section whose components flow from left to right,
 * separated by a gap in pixels (a negative gap makes them overlap).
 */
package com.mathworks.toolstrip.sections;

import com.mathworks.toolstrip.ToolstripSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FlowToolstripSection implements ToolstripSection {

    private static final int DEFAULT_GAP = 2;

    private final String fTitle;
    private final int fGap;
    private final JPanel fComponent = new JPanel(new GridBagLayout());

    public FlowToolstripSection(String name, String title) {
        this(name, title, DEFAULT_GAP);
    }

    public FlowToolstripSection(String name, String title, int gap) {
        fTitle = title;
        fGap = gap;
        fComponent.setOpaque(false);
        fComponent.setName(name);
    }

    public String getTitle() {
        return fTitle;
    }

    public JComponent getComponent() {
        return fComponent;
    }

    public void add(JComponent component) {
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = fComponent.getComponentCount();
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;
        constraints.insets = new Insets(0, constraints.gridx == 0 ? 0 : fGap, 0, 0);
        fComponent.add(component, constraints);
        fComponent.revalidate();
    }
}

/*
 * Lays out a group of setting components for the batch filter step. A named group with at most
 * four definitions becomes one compact grid panel, each label right-aligned in the first column
 * with its component to the right; any other group is passed to the default filter. Each labelled
 * component is wrapped in an AlignmentHelper given the widest preferred width across the group,
 * and unlabelled components span both columns. The finished panel is added to the builder as a
 * single component.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

final class MacBatchComponentFilter extends DefaultBatchComponentFilter {
    MacBatchComponentFilter(final Project project) {
        super(project);
    }
    
    @Override
    public void filter(final String currentGroupName, final SettingsPanelBuilder builder, final ParameterRunnable<ProjectComponent> nonBatchableCallback, final List<SettingComponentDefinition> defs) {
        // A small number of components in a named group is laid out in one compact panel, label and value on the same line.
        if ((defs.size() > 4) || currentGroupName == null) {
            // Otherwise delegate to the default behaviour.
            super.filter(currentGroupName, builder, nonBatchableCallback, defs);
        } else {
            // One constraints object is reused for every cell, so each branch resets the fields it
            // changed before the next row.
            final GridBagConstraints gbc = new GridBagConstraints();
            // 3-pixel gap on every side of each label and component.
            gbc.insets = new Insets(3, 3, 3, 3);
            gbc.gridx = 0;
            gbc.gridy = 0;

            // Create a single, compact panel with everything in it so that a small number of batchable properties stay together...
            int maxPreferredWidth = getMaxPreferredWidth(defs);
            final MJPanel compactPanel = new MJPanel(new GridBagLayout());
            compactPanel.setOpaque(false);
            for (final SettingComponentDefinition def : defs) {
                if (def.getLabel() != null) {
                    // Labels sit in column 0, aligned right so they end next to their components.
                    gbc.anchor = GridBagConstraints.EAST;
                    compactPanel.add(new MJLabel(def.getLabel()), gbc);
                    gbc.gridx++;
                    gbc.weightx = 1.0;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.anchor = GridBagConstraints.WEST;
                    // The component takes the extra width of column 1 and is wrapped with the
                    // group's widest preferred width.
                    compactPanel.add(new AlignmentHelper(maxPreferredWidth, def.getComponent()), gbc);
                    // Reset so the next row's label neither stretches nor takes extra width.
                    gbc.weightx = 0.0;
                    gbc.fill = GridBagConstraints.NONE;
                } else {
                    // A component without a label spans both columns.
                    gbc.gridwidth = 2;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.weightx = 1.0;
                    gbc.anchor = GridBagConstraints.WEST;
                    compactPanel.add(def.getComponent(), gbc);
                    gbc.weightx = 0.0;
                    // Back to single-column cells for the rows that follow.
                    gbc.gridwidth = 1;
                    gbc.fill = GridBagConstraints.NONE;
                }
                // Each definition gets its own row, starting again at column 0.
                gbc.gridy++;
                gbc.gridx = 0;
            }
            builder.addComponent(compactPanel, false);
        }
    }
}

package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;

import java.util.List;

/**
 * Adds each definition of a batch to the builder as its own row, in order, so a batch looks as it
 * would without batching. Platform filters extend this one for the cases they lay out otherwise.
 */
class DefaultBatchComponentFilter implements BatchComponentFilter {

    /**
     * The default layout needs nothing from the project; subclasses get it through here.
     */
    DefaultBatchComponentFilter(final Project project) {
    }

    public void filter(final String categoryName, final SettingsPanelBuilder builder,
            final ParameterRunnable<ProjectComponent> componentRegistry, final List<SettingComponentDefinition> defs) {
        for (final SettingComponentDefinition def : defs) {
            builder.addComponent(def);
        }
    }

    /**
     * The widest preferred width among the components of the definitions, or 0 for none.
     */
    protected int getMaxPreferredWidth(final List<SettingComponentDefinition> defs) {
        int maxPreferredWidth = 0;
        for (final SettingComponentDefinition def : defs) {
            maxPreferredWidth = Math.max(maxPreferredWidth, def.getComponent().getPreferredSize().width);
        }
        return maxPreferredWidth;
    }
}

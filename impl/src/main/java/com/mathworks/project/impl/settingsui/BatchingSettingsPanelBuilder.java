package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.util.ParameterRunnable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A decorating {@link SettingsPanelBuilder} that collects consecutive labelled,
 * non-boolean components into batches and hands larger batches to a
 * {@link BatchComponentFilter}, so that logical sequences of values can be
 * grouped.
 *
 */
final class BatchingSettingsPanelBuilder implements SettingsPanelBuilder {

    private final SettingsPanelBuilder fBuilder;
    private final List<SettingComponentDefinition> fBatch;
    private final ParameterRunnable<ProjectComponent> fComponentRegistry;
    private final BatchComponentFilter fBatchComponentFilter;
    private String fBatchCategoryName;

    /**
     * Constructor.
     *
     * @param builder
     *            The decorated builder that adds the components to the panel.
     */
    BatchingSettingsPanelBuilder(SettingsPanelBuilder builder, BatchComponentFilter batchComponentFilter,
            ParameterRunnable<ProjectComponent> componentRegistry) {
        fBuilder = builder;
        fBatch = new ArrayList<SettingComponentDefinition>();
        fComponentRegistry = componentRegistry;
        fBatchComponentFilter = batchComponentFilter;
    }

    public void startCategory(String name) {
        // Flushes rows collected under the previous category before the new one starts, so they
        // stay in that category.
        endBatch();
        fBuilder.startCategory(name);
    }

    public String getCurrentCategoryName() {
        return fBuilder.getCurrentCategoryName();
    }

    public void endCategory() {
        endBatch();
        fBuilder.endCategory();
    }

    /**
     * We accumulate the components, to add our batching logic.
     */
    public void addComponent(SettingComponentDefinition definition) {
        // Unlabelled definitions go through the component overload, which also ends any pending
        // batch.
        if (definition.getLabel() == null) {
            // No label - anchor layout
            addComponent(definition.getComponent(), false);
        } else {
            // Category of the most recently batched definition, or null when nothing is pending.
            String lastCategory = fBatch.isEmpty() ? null : fBatch.get(fBatch.size() - 1).getCategoryName();
            // Has a label
            Param param = definition.getParam();
            // Ending the batch first keeps row order: the pending rows are placed above this one.
            if (param.getType() == ParamType.BOOLEAN || Configuration.isAlwaysDisabled(param)) {
                // Checkboxes and always-disabled parameters are not batched,
                // so push through immediately
                endBatch();
                fBuilder.addComponent(definition);
            } else {
                // A batch never spans two categories.
                if (lastCategory != null && !lastCategory.equals(getCurrentCategoryName())) {
                    // The category cannot be batched - end it here
                    endBatch();
                }
                fBatch.add(definition);
                // Remembered so the filter is given the category the batch was collected in.
                fBatchCategoryName = fBuilder.getCurrentCategoryName();
            }
        }
    }

    public void addComponent(Component component, boolean centered) {
        // A non-row component (such as group of radio buttons) so end the batch
        // and push through immediately
        endBatch();
        fBuilder.addComponent(component, centered);
    }

    public void addPadding() {
        endBatch();
        fBuilder.addPadding();
    }

    public JComponent getComponent() {
        return fBuilder.getComponent();
    }

    private boolean hasUniformType() {
        // An empty or single-element batch counts as uniform.
        ParamType lastType = null;
        for (SettingComponentDefinition def : fBatch) {
            ParamType thisType = def.getParam().getType();
            if (lastType != null && lastType != thisType) {
                return false;
            }
            lastType = thisType;
        }
        return true;
    }

    private void endBatch() {
        // Rule: zero or one pending definitions are added row by row; two are filtered only if
        // both have the same ParamType; three or more are always filtered.
        if (fBatch.size() < 3 && !(fBatch.size() >= 2 && hasUniformType())) {
            for (SettingComponentDefinition def : fBatch) {
                fBuilder.addComponent(def);
            }
        } else {
            fBatchComponentFilter.filter(fBatchCategoryName, fBuilder, fComponentRegistry, fBatch);
        }
        // The list is reused, so a filter must not keep a reference to it.
        fBatch.clear();
        fBatchCategoryName = null;
    }

    /**
     * Keeps the order and size of the definitions.
     */
    public static List<Param> getParams(List<SettingComponentDefinition> definitions) {
        List<Param> params = new ArrayList<Param>(definitions.size());
        for (SettingComponentDefinition definition : definitions) {
            params.add(definition.getParam());
        }
        return params;
    }

}

package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.util.ParameterRunnable;

import java.util.List;

/**
 * Interface to convert property panel components into filtered sets. When the
 * property panel view is built up the creation of components can be batched up;
 * an implementation of this interface decides how a batch is added to the
 * builder.
 *
 */
public interface BatchComponentFilter {

    /**
     * Receives the pending batch and must add its definitions to the builder; the caller clears
     * the list right after this returns.
     */
    void filter(String categoryName, SettingsPanelBuilder builder,
            ParameterRunnable<ProjectComponent> componentRegistry, List<SettingComponentDefinition> defs);

}

/*
 * Builds the settings panel builder for a project as a chain of three builders. A
 * platform-specific base builder is wrapped in a batching builder, together with a matching batch
 * component filter and the confirmation callback. That in turn is wrapped in a dependency-shifting
 * builder over the project's configuration.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;

public final class SettingsPanelBuilderFactory {
    private SettingsPanelBuilderFactory() {}

    public static SettingsPanelBuilder createSettingsPanelBuilder(Project project,
                                                                  boolean readOnly,
                                                                  ParameterRunnable<ProjectComponent> askForConfirmation) {

        // The Mac builder is used only when the panel is editable. A read-only panel on a Mac gets
        // the default builder, which is the only one that takes the read-only flag.
        if ( PlatformInfo.isMacintosh() && !readOnly ) {
            return new DependencyShiftingSettingsPanelBuilder(project.getConfiguration(), new BatchingSettingsPanelBuilder(new MacSettingsPanelBuilder(), new MacBatchComponentFilter(project), askForConfirmation));
        }
        else {
            return new DependencyShiftingSettingsPanelBuilder(project.getConfiguration(), new BatchingSettingsPanelBuilder(new DefaultSettingsPanelBuilder(readOnly), new DefaultBatchComponentFilter(project), askForConfirmation));
        }       
    }
}

/*
 * Builds a project tab holding at most one section, the package file set, for the project
 * currently open in the GUI. The constructor narrows the configuration's file set keys to that one
 * key before the base tab receives them.
 */
package com.mathworks.project.impl;

import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.model.ProjectSectionDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PackageTab extends SectionedProjectTab {
    public PackageTab(DataTransferSupport support, WritableConfiguration config) {
        super(support, ProjectGUI.getInstance().getCurrentProject(), getPackageSection(config), false);
    }

    /**
     * Returns one section for "fileset.package" when the configuration has that file set,
     * otherwise an empty list.
     */
    private static List<ProjectSectionDefinition> getPackageSection(WritableConfiguration config) {
        for (String fileSet : config.getFileSetKeys()) {
            if (fileSet.equals("fileset.package")) {
                // The first match returns at once, so duplicate keys still yield one section.
                return Arrays.asList(new ProjectSectionDefinition(fileSet, null, null, fileSet, null, null, null, null));
            }
        }
        // No matching key gives the tab no sections at all.
        return Collections.emptyList();
    }

}

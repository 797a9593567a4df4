/*
 * A project tab with one section for each file set key of the given configuration, in the order
 * the keys are returned. The "fileset.package" key is skipped. The "fileset.depfun" section is set
 * not to show links.
 */
package com.mathworks.project.impl;

import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.model.ProjectSectionDefinition;

import java.util.ArrayList;
import java.util.List;

public final class BuildTab extends SectionedProjectTab 
{
    public BuildTab(DataTransferSupport dts, WritableConfiguration config)
    {
        // The project comes from the ProjectGUI singleton. The last argument is true only when the
        // configuration's target key is "target.mlapps".
        super(dts, ProjectGUI.getInstance().getCurrentProject(), getBuildFileSetSections(config), config.getTargetKey().equals("target.mlapps"));
    }
    
    @SuppressWarnings("unchecked")
    private static List<ProjectSectionDefinition> getBuildFileSetSections(WritableConfiguration config)
    {
        List<ProjectSectionDefinition> sections = new ArrayList<ProjectSectionDefinition>();
        for (String fileSetKey : config.getFileSetKeys()) {
            // TODO: find a more elegant way to hide the package installer fileset in the build tab
            if (fileSetKey.equals("fileset.package")) {
                continue;
            }
            // The file set key goes in the first and fourth positions, and every other argument is
            // null.
            ProjectSectionDefinition section = new ProjectSectionDefinition(fileSetKey, null, null, fileSetKey, null, null, null, null); 
            sections.add(section);
            if (fileSetKey.equals("fileset.depfun")) {
                section.showLinks(false); // make the tree show all files always
            }
        }
        return sections;
    }
}

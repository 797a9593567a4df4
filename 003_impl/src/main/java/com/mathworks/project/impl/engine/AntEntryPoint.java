package com.mathworks.project.impl.engine;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public final class AntEntryPoint {

    private AntEntryPoint() {
    }

    /**
     * Expects the build file path, then the target name. An uncaught Ant failure exits non-zero.
     */
    public static void main(String[] args) throws Exception {
        Project project = new Project();

        File file = new File(args[0]);
        String target = args[1];

        project.init();
        ProjectHelper.configureProject(project, file);
        project.executeTarget(target);
    }

}

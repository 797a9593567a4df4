/*
 * Runs one target of an Ant build file: it creates a Project, attaches a logger sending info-level
 * output to standard out and errors to standard error, loads the file, then executes the target.
 */
package com.mathworks.project.impl.engine;

import java.io.File;

import org.apache.tools.ant.DefaultLogger;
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

        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        // init defines Ant's built-in tasks and types, so it must come before the build file is
        // parsed.
        project.init();
        ProjectHelper.configureProject(project, file);
        project.executeTarget(target);
    }

}

package com.mathworks.project.impl.model;

import com.mathworks.project.impl.engine.DeploymentScriptWriter;

import java.io.File;

/**
 * Evaluated per project and package type, writing through the given script writer for the
 * destination directory.
 */
public interface DynamicTargetScript
{
    /**
     * Evaluates the dynamic script for a project.
     *
     * @param project The project.
     * @param references The generated references of the files that are not included directly.
     * @param inputs The script writer.
     * @param type The package type.
     * @param destination The destination directory.
     */
    void evaluate(Project project, GeneratedReferenceSet references, DeploymentScriptWriter inputs, PackageType type, File destination);
}

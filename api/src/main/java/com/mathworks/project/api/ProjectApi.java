/*
 * Static access point for project operations without a window. The implementation is supplied
 * through setInstance, and getInstance hands the same object to every caller. Each operation takes
 * a configuration, mostly with the project file it belongs to.
 */
package com.mathworks.project.api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opens, saves, validates, builds and packages projects without a window.
 */
public abstract class ProjectApi {
    /**
     * One shared object, null until setInstance stores one; a later call replaces it for all
     * callers.
     */
    private static ProjectApi sInstance;

    /**
     * Throws IllegalStateException until setInstance has run.
     */
    public static ProjectApi getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("The ProjectApi implementation has not been installed.");
        }
        return sInstance;
    }

    /**
     * Replaces any earlier instance.
     */
    public static void setInstance(ProjectApi projectApi) {
        sInstance = projectApi;
    }

    public abstract WritableConfiguration openProject(File projectFile) throws IOException, InvalidFormatException, UnavailableTargetException;

    public abstract boolean isNonStandardProjectFormat(File projectFile) throws IOException, InvalidFormatException, UnavailableTargetException;

    public abstract void saveProject(ReadableConfiguration readableConfig, File projectFile) throws IOException;

    /**
     * Each result names a severity and text; getParamKey is null when a message concerns no single
     * param.
     */
    public abstract List<ValidationMessage> validate(ReadableConfiguration readableConfig, File projectFile, boolean allChecks);

    /**
     * An InvalidProjectException message joins the text of every ERROR message with line breaks
     * and leaves warnings out.
     */
    public abstract DeploymentProcess createBuildProcess(ReadableConfiguration readableConfig, File projectFile) throws InvalidProjectException;

    public abstract DeploymentProcess createPackageProcess(ReadableConfiguration readableConfig, File projectFile, String packageTypeKey, File parentFolder, Callable<Boolean> buildIfOutdated) throws InvalidProjectException;
}

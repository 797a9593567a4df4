package com.mathworks.project.impl.model;

import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidFormatException;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.api.ProjectApi;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.UnavailableTargetException;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.util.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 *  Provides the ability to load existing projects and perform common
 *  operations on them:
 *
 *  1) Load a configuration from a project
 *  2) Manipulate it
 *  3) Call some method to do some work
 *  4) (optional) Call a method to save the file
 */
final class ProjectApiImpl extends ProjectApi {
    
	/**
	 * Open an existing project.
	 *
	 *@param projectFile
	 *	The project file to open.
	 *@return
	 *	the configuration of the loaded project.
	 *@throws IOException
	 *	Thrown when there is an error reading from the given File.
	 *@throws InvalidFormatException
	 *	Thrown when the format of file cannot be parsed.
	 */
	public WritableConfiguration openProject(File projectFile) throws IOException, InvalidFormatException, UnavailableTargetException {
        // Called before loading the project.
        PluginManager.allowMatlabThreadUse();
        return ProjectManager.load(projectFile, true, true).getConfiguration();
	}
    
	/**
	 * Returns true if the given file is a project of a non-standard file format.
	 *
	 * @throws IOException Thrown if the given File cannot be read
	 * @throws InvalidFormatException Thrown if the format of the file cannot be parsed
	 * @throws UnavailableTargetException Thrown if the file belongs to a Target that
     *         is not able to be found on this system.
	 */
	@Override
	public boolean isNonStandardProjectFormat(File projectFile) throws IOException, InvalidFormatException, UnavailableTargetException {
        return ProjectManager.isNonStandardProjectFormat(projectFile);
	}

	/**
	 * Save the given state of the configuration.
	 *
	 *@param readableConfig
	 *	The ReadableConfiguration that represents the current configuration
	 *	of the project.
	 *@param projectFile
	 *	The location to save the project to.
	 *
	 *@throws IOException
	 *	Thrown if there is a problem writing to the given File.
	 */
	public void saveProject(ReadableConfiguration readableConfig, File projectFile)
		throws IOException {
        // Each call wraps the configuration in a new Project with a new UUID, so nothing is shared
        // between calls.
        ProjectManager.save(assembleProject(readableConfig, projectFile));
	}

	/**
	 * Validate the project configuration.
	 *
	 *@param readableConfig
	 *	The ReadableConfiguration that represents the current configuration
	 *	of the project.
	 *@param projectFile
	 *	The project file the configuration is associated with.
	 *
	 */
	public List<ValidationMessage> validate(ReadableConfiguration readableConfig, File projectFile, boolean allChecks) {
        return ProjectManager.validate(assembleProject(readableConfig, projectFile), allChecks);
	}
	
	/**
	 * Gets an instance of a build process object which will execute the current
	 * configuration.
	 * 
	 * @param projectFile the project file the configuration is associated with.
     * @throws InvalidProjectException if the project cannot be validated.
	 */
	public DeploymentProcess createBuildProcess(ReadableConfiguration readableConfig, File projectFile) throws InvalidProjectException {
		return DeploymentEngine.createBuildProcess(assembleProject(readableConfig, projectFile));
	}
	
	/**
	 * @param projectFile the project file the configuration is associated with.
	 * @param packageTypeKey
     *        the key of the package type
	 * @param parentFolder
     *        the folder passed on to the package process
	 * @param buildIfOutdated
     *        a predicate that is called to check whether the project needs to be built.
     * @throws InvalidProjectException 
     *        if the project cannot be validated.
     * @throws IllegalArgumentException 
     *        if the package type key is invalid
	 */
	public DeploymentProcess createPackageProcess(ReadableConfiguration readableConfig, final File projectFile, String packageTypeKey, File parentFolder, final Callable<Boolean> buildIfOutdated) throws InvalidProjectException {
        // Assembling the project also sets the caller's configuration file to projectFile.
        Project project = assembleProject(readableConfig, projectFile);
        PackageType packageType = project.getConfiguration().getTarget().getPackageTypeByKey(project, packageTypeKey);
        // An unknown key fails here, before any process is created.
        if (packageType == null) {
            throw new IllegalArgumentException("Unrecognized package type key: '" + packageTypeKey + "'");
        }
        // Adapts the Callable to a Predicate. The project argument is ignored, and any exception
        // from the call is rethrown wrapped in IllegalStateException.
        return DeploymentEngine.createPackageProcess(project, packageType, parentFolder, new Predicate<Project>() {
            @Override
            public boolean accept(Project w) {
                try {
                    return buildIfOutdated.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
	}
    
    /**
     * readableConfig must be a Configuration, or the cast throws ClassCastException. A null icon
     * makes the Project derive its icon from the file. setConfiguration points the passed
     * configuration at projectFile, and that change persists after the call.
     */
    private static Project assembleProject(ReadableConfiguration readableConfig, File projectFile) {
        Project project = new Project(projectFile, null);
        project.setConfiguration((Configuration)readableConfig);
        return project;
    }
}

package com.mathworks.project.impl.desktop;

import com.mathworks.matlab.api.explorer.Status;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.model.Project;
import com.mathworks.widgets.desk.DTLocation;

import javax.swing.JComponent;

/**
 * The UI host for a project. Its component serves as parent for the browse dialog in
 * HistoryComboBox and the save dialog in PackageAction.
 */
public interface ProjectClient
{
	JComponent getComponent();

	String getName();

	String getTitle();

	DTLocation getDefaultLocation();

	void switchToLoadingMode();

	void loadingFinished(Project project);

	void loadingFailed();

	void projectClosed();

	void disableChangeActionsWhileRunning(DeploymentProcess projectProcess);

	void start(DeploymentProcess projectProcess);

    void monitor(Status status);

    FileSetEditor getFileSetEditor(String fileSet);

	Project getProject();

	/**
	 * Asked before the client is replaced or its project closed; false keeps it.
	 */
	boolean canClose();

	/**
	 * Called once on the event dispatch thread after the client is created, before it is shown.
	 */
	void assemble();
}

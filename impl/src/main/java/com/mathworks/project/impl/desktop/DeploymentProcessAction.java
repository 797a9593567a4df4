/*
 * Base class for project actions that work through a ProjectClient: it keeps the client given at
 * construction and gives subclasses helpers to report a project validation failure in an error
 * dialog and to hand a deployment process to the client to run.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.impl.BuiltInResources;

import javax.swing.Icon;

/**
 * An action that requires a valid deployment process in order to execute.
 */
public abstract class DeploymentProcessAction extends ProjectAction
{
    private final ProjectClient fClient;

    public DeploymentProcessAction(final ProjectClient client, final String name, final Icon smallIcon)
    {
        super(name, smallIcon);
        fClient = client;
    }

    /**
     * May be called off the event thread: the dialog is posted with runOnEventDispatchThread,
     * parented to the client's component, with the exception message as its text.
     */
    protected void displayValidationError(final InvalidProjectException x)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                MJOptionPane.showMessageDialog(fClient.getComponent(), x.getMessage(),
                        BuiltInResources.getString("validation.error.title"), MJOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Delegates to the client; no checks are made here.
     */
    protected void start(final DeploymentProcess process)
    {
        fClient.start(process);
    }

    protected ProjectClient getClient()
    {
        return fClient;
    }

}

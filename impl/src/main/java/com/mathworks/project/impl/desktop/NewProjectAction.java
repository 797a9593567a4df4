/*
 * Action that opens the new-project dialog, limited to the plugin keys that fit the current
 * client. It is disabled when no plugin targets exist, and it needs no open project.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.plugin.PluginManager;

import java.awt.event.ActionEvent;

public class NewProjectAction extends ProjectAction
{
    public static final String KEY = "NEW";

    public NewProjectAction()
    {
        super(KEY, DocumentIcon.NEW_PROJECT.getIcon());
        setEnabled(!PluginManager.getTargets().isEmpty());
    }

	public boolean requiresOpenProject()
    {
        return false;
    }

	public void actionPerformed(ActionEvent e)
    {
        final ProjectClient client = ProjectGUI.getInstance().getCurrentClient();
        final String[] allowedPlugins;
        // A client whose class is in the coder toolbox package gets the code-generation keys. Only
        // an exact AppsProjectClient, not a subclass, gets the app tool key. Any other client, or
        // no client, gets the deployment keys.
        if (client != null && client.getClass().getName().startsWith("com.mathworks.toolbox.coder"))
        {
            allowedPlugins = PluginManager.getCodeGenerationPluginKeys().toArray(new String[0]);
        }
        else if (client != null && client.getClass() == AppsProjectClient.class)
        {
            allowedPlugins = new String[] {"plugin.apptool"};
        }
        else
        {
            allowedPlugins = PluginManager.getDeploymentPluginKeys().toArray(new String[0]);
        }

        NewOrOpenDialog.invoke(false, allowedPlugins);
    }
}

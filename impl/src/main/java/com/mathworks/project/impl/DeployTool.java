/*
 * Static entry points backed by the ProjectGUI singleton. They get its project client (with or
 * without asking it to create one), open a project from a file or a filename, and list one
 * confirmation dialog item for a preferences panel.
 */
package com.mathworks.project.impl;

import com.mathworks.mlwidgets.prefs.ConfirmationDialogPrefsPanel;
import com.mathworks.project.impl.desktop.BasicProjectClient;
import com.mathworks.project.impl.desktop.ProjectClient;
import com.mathworks.widgets.desk.DTClientBase;

import java.io.File;

public class DeployTool extends DTClientBase
{
    /**
     * A private constructor: the class is used only through its static methods.
     */
    private DeployTool()
    {
    }

    public static ProjectClient getInstance()
    {
        // Same as getInstance(true).
        return ProjectGUI.getInstance().getClient(true);
    }

    public static ProjectClient getInstance(boolean createInstance)
    {
        return ProjectGUI.getInstance().getClient(createInstance);
    }

    public static void invoke(File file)
    {
        ProjectGUI.getInstance().open(file);
    }

    public static void invoke(String filename)
    {
        ProjectGUI.getInstance().open(filename);
    }

    public static ConfirmationDialogPrefsPanel.DialogItem[] getDialogItems()
    {
        // A single item built from a resource bundle description, a preference key string and the
        // client's title, with true as the last argument.
        return new ConfirmationDialogPrefsPanel.DialogItem[] {
            new ConfirmationDialogPrefsPanel.DialogItem(BuiltInResources.getString("conversion.desc"),
                    "DeployToolConfirmProjectConversionOnLoad", BasicProjectClient.TITLE, true) //$NON-NLS-1$
        };
    }
}

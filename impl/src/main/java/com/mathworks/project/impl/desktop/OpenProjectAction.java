/*
 * Action that shows the open-project dialog; it needs no open project and is disabled when no
 * plugin targets exist.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.plugin.PluginManager;

import java.awt.event.ActionEvent;

public class OpenProjectAction extends ProjectAction
{
    public static final String KEY = "OPEN";

    public OpenProjectAction()
    {
        super(KEY, DocumentIcon.OPEN_PROJECT.getIcon());
        setEnabled(!PluginManager.getTargets().isEmpty());
    }

	public boolean requiresOpenProject()
    {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        NewOrOpenDialog.invoke(true);
    }
}

/*
 * Help toolbar action that opens context-sensitive help for the current project's target when the
 * target defines both a help topic key and a help map path. Otherwise it evaluates a MATLAB
 * helpview command for a default topic in the compiler map under the documentation root. It does
 * not require an open project, and it is enabled only when the plugin manager reports at least one
 * target at construction.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.jmi.Matlab;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A <code>ProjectAction</code> for invoking the "Help" command.
 */
public class HelpAction extends ProjectAction
{
    private final Component dialogParent;

    /**
     * Shared MATLAB interface used to evaluate the fallback helpview command.
     */
    private static final Matlab MATLAB = new Matlab();

    public static final String KEY = "HELP";
    public static final Icon ICON = new ImageIcon(HelpAction.class.getResource("/com/mathworks/common/icons/resources/help_ts_16.png"));
    /**
     * Map path relative to the toolbox folder of docroot, built with the platform's file
     * separator.
     */
    private static final String HELP_PATH = File.separator + "compiler" + File.separator + "compiler.map";
    private static final String HELP_ID = "deployment_tool_project_open";

    public HelpAction(final Component dialogParent)
    {
        super(KEY, ICON);
        this.dialogParent = dialogParent;
        // Targets are checked only here, not each time the action runs.
        boolean hasTargets = !PluginManager.getTargets().isEmpty();
        setEnabled(hasTargets);
    }

    @Override
    public boolean requiresOpenProject()
    {
        return false;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        Project project = ProjectGUI.getInstance().getCurrentProject();
        if (project != null)
        {
            Target target = project.getConfiguration().getTarget();
            String pageKey = target.getHelpTopicKey();
            String mapFile = resolveHelpMapPath(target.getHelpMapPath());
            // Both values are needed; if either is null, including when the target has no map
            // path, control falls through to the default help.
            if (pageKey != null && mapFile != null)
            {
                MLHelpServices.cshDisplayTopic(dialogParent, mapFile, pageKey);
                return;
            }
        }
        // No help map defined, use the default one.
        MATLAB.evalNoOutput("helpview(fullfile(docroot,'toolbox','" + HELP_PATH + "'), "
                + "'" + HELP_ID + "','CSHelpWindow'" + ");");
    }

    /**
     * Resolves the target's map path against the documentation root and returns it as an absolute
     * path; a null path yields null. With docroot D and path x/y.map the result is D/x/y.map in
     * absolute form.
     */
    private static String resolveHelpMapPath(String mapPath)
    {
        if (mapPath == null)
        {
            return null;
        }
        String docRoot = MLHelpServices.getDocRoot();
        File docRootDir = new File(docRoot);
        File map = new File(docRootDir, mapPath);
        return map.getAbsolutePath();
    }
}

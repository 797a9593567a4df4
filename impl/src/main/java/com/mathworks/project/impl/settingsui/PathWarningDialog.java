package com.mathworks.project.impl.settingsui;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.io.File;

/**
 * Common dialog mechanism for handling path issues.
 */
public class PathWarningDialog
{
    static final float WARNING_MESG_RATIO = 0.6f;
    
    /**
     * Handle, or ask to handle, path issues when adding paths.
     * @param path The path or file to check.
     * @param title The title for the dialog box.
     * @param comp The component for positioning the dialog.
     * @param config The configuration to be modified if necessary.
     */
    public static void showPathWarningDialog(File path, String title, Component comp, Configuration config)
    {
        // For a file, the folder checked is its parent.
        final File dir = (path.isDirectory() ? path : path.getParentFile());
        // The dialog appears only when that folder is not on the MATLAB search path.
        if (!MatlabPath.getSearchPathFiles().contains(dir))
        {
            final String [] options;
            final int change;
            final int add;
            final int ignore;
            // Button order differs on Mac, so the indices follow the labels. On Mac ignore is 0,
            // elsewhere change is 0. Comparing the response to change, add and ignore works on
            // both.
            if (PlatformInfo.isMacintosh())
            {
                options = new String[] {
                    BuiltInResources.getString("warning.ignore"), //$NON-NLS-1$
                    BuiltInResources.getString("warning.add.to.path"), //$NON-NLS-1$
                    BuiltInResources.getString("warning.change.folder") //$NON-NLS-1$
                };
                ignore = 0;
                add = 1;
                change = 2;
            }
            else
            {
                options = new String[] {
                    BuiltInResources.getString("warning.change.folder"), //$NON-NLS-1$
                    BuiltInResources.getString("warning.add.to.path"), //$NON-NLS-1$
                    BuiltInResources.getString("warning.ignore") //$NON-NLS-1$
                };
                change = 0;
                add = 1;
                ignore = 2;
            }
            // Change folder is the default button on every platform.
            int response = MJOptionPane.showOptionDialog(comp,
                StringUtils.addWordWrappingWithNewLinesByRatio(path.getPath() + " " + BuiltInResources.getString("warning.main.file.path.desc"), comp, WARNING_MESG_RATIO), //$NON-NLS-1$ //$NON-NLS-2$
                title,
                MJOptionPane.DEFAULT_OPTION,
                MJOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[change]);
            String validDir = MatlabPath.getValidPathEntryParent(dir.getPath());
            // Any response other than change or add, including ignore, does nothing.
            if (response == change)
            {
                MatlabPath.setCWD(validDir);
                // The project file keeps its name and moves into the folder, e.g. a.prj ends up at
                // dir/a.prj.
                File oldProjectPath = config.getProject().getFile();
                File newProjectPath = new File(dir, oldProjectPath.getName());
                config.getProject().setFile(newProjectPath);
            }
            else if (response == add)
            {
                MatlabPath.prepend(validDir, new CompletionObserver()
                {
                    public void completed(int id, Object obj)
                    {
                        if (Matlab.getExecutionStatus(id) == 0)
                        {
                            // No action needed on success.
                        }
                    }
                });
            }
        }
    }
}

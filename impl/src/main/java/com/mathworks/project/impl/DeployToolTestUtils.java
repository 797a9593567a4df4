/*
 * Test helpers. They provide a static flag, stored here, for whether simple file dialogs are in
 * use; a modal prompt that reads semicolon-separated paths typed as text; and a wait for the
 * current project's save to finish. Nothing in this class reads the flag except its getter.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.BareSwingDetector;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class DeployToolTestUtils
{
    private static boolean sUseSimpleFileDialogs;

    private DeployToolTestUtils()
    {
    }

    public static void setUseSimpleFileDialogs(boolean use)
    {
        sUseSimpleFileDialogs = use;
    }

    public static boolean isUsingSimpleFileDialogs()
    {
        return sUseSimpleFileDialogs;
    }

    public static File[] showSimpleFileChooser()
    {
        // The exemption covers only building the dialog, and it is reinstated before the dialog is
        // shown.
        BareSwingDetector.exempt();
        MJOptionPane input = new MJOptionPane("Note: Type full paths separated by semi-colons.", //$NON-NLS-1$
                                              JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        input.setWantsInput(true);
        input.setComponentOrientation(MJOptionPane.getRootFrame().getComponentOrientation());
        input.setOptions(new Object[] { "OK", "Cancel" });
        JDialog dialog = input.createDialog(null, "QE Test Files To Add");
        input.selectInitialValue();
        BareSwingDetector.reinstate();
        // The option pane's dialog is modal, so this blocks until it closes.
        dialog.setVisible(true);
        dialog.dispose();
        Object inputValue = input.getInputValue();
        // Input counts only when OK is chosen; closing or cancelling gives no input.
        if (inputValue == JOptionPane.UNINITIALIZED_VALUE || !"OK".equals(input.getValue())) //$NON-NLS-1$
        {
            inputValue = null;
        }
        String result = (String) inputValue;
        // Blank or whitespace-only input returns null, as does cancelling.
        if (result != null && result.trim().length() != 0)
        {
            List<File> files = new ArrayList<File>();
            // Example: the input "/x/a.m; /y/b.m" gives two files, "/x/a.m" and "/y/b.m", with
            // each piece trimmed.
            String[] filenames = result.split(";"); //$NON-NLS-1$
            for (String filename : filenames)
            {
                files.add(new File(filename.trim()));
            }
            return files.toArray(new File[files.size()]);
        }
        return null;
    }
    
    /**
     * Will wait for a project save to be complete if a project is open.  If no project is open,
     * will return immediately
     */
    public static void waitForSave()
    {
        Project project = ProjectGUI.getInstance().getCurrentProject();
        if(project != null)
        {
            ProjectManager.waitForSave(project);
        }
    }

}

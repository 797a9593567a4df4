/*
 * Packages the current project. It picks an output file and a package type, appends the type's
 * extension if missing, stores the folder and type as preferences in the configuration, then
 * builds and starts a package process. A simple test chooser replaces the save dialog when
 * DeployToolTestUtils enables it. An outdated build prompts a yes/no dialog whose parent is
 * resolved only when the prompt appears. The action applies only with a package script and
 * packaging enabled.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJFileChooserPerPlatform;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DeployToolTestUtils;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.PackageType;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.util.Predicate;
import com.mathworks.util.ReturnRunnable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** Command for creating the package for a project */
public class PackageAction extends DeploymentProcessAction
{
    /**
     * Evaluated only when the outdated-build prompt is shown, so the parent component is fetched
     * at that moment.
     */
    private final ReturnRunnable<Component> fBuildPromptParent;
    public static final String KEY = "PACKAGE";

    public PackageAction(ProjectClient client, ReturnRunnable<Component> buildPromptParent)
    {
        super(client, KEY, DocumentIcon.PACKAGE.getIcon());
        fBuildPromptParent = buildPromptParent;
    }

    public void actionPerformed(ActionEvent e)
    {
        final Project project = ProjectGUI.getInstance().getCurrentProject();
        if (project == null)
        {
            return;
        }

        // Waits for a pending save before the configuration is read.
        ProjectManager.waitForSave(project);
        Configuration config = project.getConfiguration();
        java.util.List<PackageType> packageTypes = config.getTarget().getSupportedPackageTypes(project);
        // With assertions off, an empty list reaches the save dialog path, where iterator().next()
        // throws NoSuchElementException.
        assert !packageTypes.isEmpty();

        File packageFile = null;
        PackageType packageType = null;
        if (DeployToolTestUtils.isUsingSimpleFileDialogs())
        {
            File[] files = DeployToolTestUtils.showSimpleFileChooser();
            // A null result means the chooser was cancelled, so nothing is packaged.
            if (files == null)
            {
                return;
            }

            if (files.length != 1)
            {
                throw new IllegalStateException("Only one file can be chosen here");
            }

            packageFile = files[0];
            // Extensions are compared case-insensitively, and the loop does not stop, so the last
            // matching type wins; "out.ZIP" matches a ".zip" type.
            for (PackageType current : packageTypes)
            {
                if (packageFile.getName().toLowerCase(Locale.ENGLISH).endsWith(current.getExtension().toLowerCase(Locale.ENGLISH)))
                {
                    packageType = current;
                }
            }

            if (packageType == null)
            {
                throw new IllegalStateException("Extension must match a supported package type");
            }
        }
        else
        {
            MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform();

            File preferredLocation = config.getPreferredPackageLocation();
            if (preferredLocation == null)
            {
                // With no stored location, the dialog starts in the current working directory from
                // MatlabPath.
                preferredLocation = new File(MatlabPath.getCWD());
            }
            // With no stored type, the first supported type is used.
            packageType = config.getPreferredPackageType();
            if (packageType == null)
            {
                packageType = packageTypes.iterator().next();
            }

            // The suggested name has no extension, for example "myapp_pkg"; the chosen type's
            // extension is added after approval.
            File suggestedFile = new File(preferredLocation, config.getName() + "_pkg");
            fc.setCurrentDirectory(preferredLocation);
            fc.setSelectedFile(suggestedFile);
            fc.setDialogTitle(BuiltInResources.getString("package.choose.title"));
            // With no all-files filter, the selected filter is always a PackageType, which the
            // cast after approval relies on.
            fc.setAcceptAllFileFilterUsed(false);

            // The preferred package type is added first so that it is the initially selected filter
            fc.addChoosableFileFilter(packageType);

            for (PackageType current : packageTypes)
            {
                if (!current.equals(packageType))
                {
                    fc.addChoosableFileFilter(current);
                }
            }

            fc.showSaveDialog(getClient().getComponent());
            // Any other dialog outcome leaves packageFile null, so nothing below runs.
            if (fc.getState() == JFileChooser.APPROVE_OPTION)
            {
                packageFile = fc.getSelectedFile();
                packageType = (PackageType) fc.getFileFilter();
            }
        }

        if (packageFile != null && packageType != null)
        {
            // "myapp_pkg" with a ".zip" type becomes "myapp_pkg.zip", while "A.ZIP" is kept as it
            // is.
            if (!packageFile.getName().toLowerCase(Locale.ENGLISH).endsWith(packageType.getExtension().toLowerCase(Locale.ENGLISH)))
            {
                packageFile = new File(packageFile.getParentFile(), packageFile.getName() + packageType.getExtension());
            }

            // Stored only after a file is chosen, so the next run starts from this folder and
            // type.
            config.setPreferredPackageLocation(packageFile.getParentFile());
            config.setPreferredPackageType(packageType);

            try
            {
                final DeploymentProcess process = DeploymentEngine.createPackageProcess(project, packageType, packageFile, new Predicate<Project>()
                {
                    public boolean accept(Project obj)
                    {
                        // Answers true only when the user picks Yes in the outdated-build prompt.
                        return MJOptionPane.showConfirmDialog(fBuildPromptParent.run(),
                                                              BuiltInResources.getString("build.outdated.prompt"),
                                                              BuiltInResources.getString("build.outdated.title"),
                                                              JOptionPane.YES_NO_OPTION,
                                                              JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
                    }
                });

                // Waits again after the preference setters above, before the process starts.
                ProjectManager.waitForSave(project);
                start(process);
            } catch (InvalidProjectException ex) {
                // An invalid project is reported, and no process starts.
                displayValidationError(ex);
            }
        }
    }

    public void startPackage()
    {
        // Perform the action on the event dispatch thread, the same way a toolbar button click would.
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                // The event is null here; actionPerformed never reads it.
                actionPerformed(null);
            }
        });
    }

    public boolean isApplicable(Project project)
    {
        // A null project returns false before any configuration is read.
        return (project != null && project.getConfiguration().getTarget().getPackageScript() != null)
                && project.getConfiguration().isPackageEnabled();
    }
}

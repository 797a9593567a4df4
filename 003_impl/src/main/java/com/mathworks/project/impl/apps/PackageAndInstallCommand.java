package com.mathworks.project.impl.apps;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;

/**
 * Packages and then installs using one configuration and one status. Install reads param.output,
 * the package path.
 */
public class PackageAndInstallCommand implements Command {

    private PackageCommand fPackage;
    private InstallCommand fInstall;
    
    public PackageAndInstallCommand(File projectPlan, WritableConfiguration config, XmlReader xmlReader) {
        fPackage = new PackageCommand(projectPlan, config, xmlReader);
        fInstall = new InstallCommand(projectPlan, config, xmlReader);
        
    }
    
    @Override
    public void execute(CommandStatus commandStatus) {
        // Packaging runs first because install takes its input from param.output.
        fPackage.execute(commandStatus);
        try {
            fPackage.wait();
        } catch (InterruptedException e) {
            commandStatus.printErrorLine(BuiltInResources.getString("package.failed"));
        }
        commandStatus.printOutputLine(BuiltInResources.getString("package.success"));
        fInstall.execute(commandStatus);
        try {
            fInstall.wait();
        } catch (InterruptedException e) {
            commandStatus.printErrorLine(BuiltInResources.getString("install.failed"));
        }
        BuiltInResources.getString("install.success");
    }

    /**
     * Does nothing; neither step is stopped.
     */
    @Override
    public void cancel() {
    }

}

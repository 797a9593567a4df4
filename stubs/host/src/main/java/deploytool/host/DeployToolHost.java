/*
 * Plays the host's part: the host program's start of the tool. With no argument it shows the desktop stand-in's
 * main frame with the menu the tool hands its host and opens the New/Open dialog for deployment projects; with a
 * project file it opens that project; with -build or -package it runs the project through the public ProjectApi
 * without a window, as the host's own functions do.
 */
package deploytool.host;

import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.ProjectApi;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.DeployTool;
import com.mathworks.project.impl.NewCodeGenerationProjectAction;
import com.mathworks.project.impl.NewDeploymentProjectAction;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.PackageType;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plugin.PluginManager;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class DeployToolHost {
    private DeployToolHost() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length >= 2 && (args[0].equals("-build") || args[0].equals("-package"))) {
            try {
                System.exit(run(args));
            } catch (Exception e) {
                // A project that can't be read or an unknown package type: the message, as for an invalid project.
                System.err.println(e.getMessage());
                System.exit(1);
            }
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ProjectGUI.init();
                if (args.length > 0) {
                    DeployTool.invoke(new File(args[0]).getAbsoluteFile());
                } else {
                    showMainFrame();
                    // The host reopens the last open project; without one it shows the New/Open dialog.
                    if (DeployTool.getInstance() == null) {
                        NewOrOpenDialog.invoke(false, "plugin.deploytool");
                    }
                }
            }
        });
    }

    private static void showMainFrame() {
        final JFrame frame = (JFrame) MLDesktop.getInstance().getMainFrame();
        JMenu menu = new JMenu("Deployment");
        menu.add(new NewDeploymentProjectAction());
        menu.add(new NewCodeGenerationProjectAction());
        menu.add(new AbstractAction("Package App") {
            public void actionPerformed(ActionEvent e) {
                NewOrOpenDialog.invoke(false, PluginManager.APP_TOOL_KEY, true);
            }
        });
        menu.add(new AbstractAction("Open Project...") {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    DeployTool.invoke(chooser.getSelectedFile());
                }
            }
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        frame.setJMenuBar(menuBar);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(480, 120);
        frame.setVisible(true);
    }

    /** -build project.prj | -package project.prj packageFile [packageTypeKey]: exit code 0 when the process finished. */
    private static int run(String[] args) throws Exception {
        ProjectManager.init();
        File projectFile = new File(args[1]).getAbsoluteFile();
        ProjectApi api = ProjectApi.getInstance();
        WritableConfiguration config = api.openProject(projectFile);
        List<ValidationMessage> messages = api.validate(config, projectFile, true);
        for (ValidationMessage message : messages) {
            if (message.getSeverity() != Severity.ERROR) {
                System.out.println(message.getSeverity() + ": " + message.getText());
            }
        }
        DeploymentProcess process;
        try {
            if (args[0].equals("-build")) {
                process = api.createBuildProcess(config, projectFile);
            } else {
                File packageFile = new File(args.length > 2 ? args[2] : ".").getAbsoluteFile();
                process = api.createPackageProcess(config, projectFile, args.length > 3 ? args[3] : packageTypeKey(config, packageFile), packageFile,
                        new java.util.concurrent.Callable<Boolean>() {
                            public Boolean call() {
                                return true;
                            }
                        });
            }
        } catch (com.mathworks.project.api.InvalidProjectException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] finished = new boolean[1];
        process.addMonitor(new DeploymentProcessMonitor() {
            public void subProcessStarted(SubProcessType type) {
                System.out.println("== " + type);
            }
            public void commandStarted(String label) {
                System.out.println("> " + label);
            }
            public void commandOutput(String line) {
                System.out.println(line);
            }
            public void commandError(String line) {
                System.err.println(line);
            }
            public void finished() {
                finished[0] = true;
                done.countDown();
            }
            public void failed() {
                done.countDown();
            }
            public void canceled() {
                done.countDown();
            }
        });
        process.start();
        done.await();
        if (finished[0]) {
            // Keeps the build checksum, as the tool's auto-save does, so a later -package knows whether the build is outdated.
            api.saveProject(config, projectFile);
        }
        return finished[0] ? 0 : 1;
    }

    /** Without a key: the package type whose extension ends the package file's name, else the target's first one. */
    private static String packageTypeKey(WritableConfiguration config, File packageFile) {
        Configuration configuration = (Configuration) config;
        List<PackageType> types = configuration.getTarget().getSupportedPackageTypes(configuration.getProject());
        for (PackageType type : types) {
            if (packageFile.getName().endsWith(type.getExtension())) {
                return type.getKey();
            }
        }
        return types.isEmpty() ? null : types.get(0).getKey();
    }
}

/*
 * The code generation plugin's own code, played by the host stand-in: the package dialog of its
 * toolstrip client. It names the step that runs and the outcome; the tool's dialog does the rest.
 */
package com.mathworks.toolbox.coder.plugins;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.desktop.AbstractPackageDialog;
import com.mathworks.project.impl.desktop.ToolstripProjectClient;
import com.mathworks.project.impl.logui.BufferedLogSource;
import com.mathworks.project.impl.model.Configuration;

import java.io.File;

import javax.swing.SwingUtilities;

public class PackageDialog extends AbstractPackageDialog {

    /**
     * Set by createProcessPanel, which the tool's constructor calls before this class is
     * initialized, so it has no initializer.
     */
    private MJLabel fStepLabel;

    public PackageDialog(ToolstripProjectClient client, DeploymentProcess process) {
        super(client, process);
    }

    @Override
    protected File getPackagingLogLocation(Configuration configuration) {
        return new File(configuration.getFile().getParentFile(), configuration.getName() + "_package.log");
    }

    @Override
    protected BufferedLogSource getLogSource() {
        return new BufferedLogSource();
    }

    @Override
    protected MJPanel createProcessPanel() {
        fStepLabel = new MJLabel(BuiltInResources.getString("progress.package.title"));
        fStepLabel.setName("package.dialog.step");
        final MJPanel panel = new MJPanel();
        panel.add(fStepLabel);
        return panel;
    }

    @Override
    protected String getPreference() {
        return "com.mathworks.toolbox.coder.plugins.PackageDialog.OpenOutputFolder";
    }

    @Override
    protected void initializeProcess(final SubProcessType process) {
        setStep(BuiltInResources.getString(process == SubProcessType.USER_REQUESTED_PACKAGE ? "action.package" : "action.build"));
    }

    @Override
    protected void updateProcessPanelForCompletion(boolean wasThereAnError) {
        setStep(BuiltInResources.getString("package.success"));
    }

    @Override
    protected void updateProcessPanelForFailure() {
        setStep(BuiltInResources.getString("package.failed"));
    }

    /**
     * Queued, so that the dialog is fitted after the tool has laid out its own status line too.
     */
    private void setStep(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fStepLabel.setText(text);
                pack();
            }
        });
    }
}

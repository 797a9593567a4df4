/*
 * A non-modal progress dialog for a packaging run of a DeploymentProcess. The constructor reads
 * the process configuration, asks the subclass where the log file lives, builds the content and
 * registers a monitor on the process. The monitor passes sub-process starts to the subclass and
 * flags error output, then sends finished, failed or canceled to one end-of-run handler. That
 * handler runs once on the event dispatch thread: it closes the log display, fills the status area
 * with a link to the output folder or to the log, and turns Cancel into Close. ProcessStepPanel
 * draws one step as an icon above a busy indicator, which is later replaced by a pass, warning or
 * fail icon.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJCheckBox;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.logui.BufferedLogSource;
import com.mathworks.project.impl.logui.LogFileDisplay;
import com.mathworks.project.impl.logui.LogMessage;
import com.mathworks.project.impl.logui.LogMessageType;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.util.TimeUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.BusyAffordance;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply the log location, the log source, the step panel, the preference key and the
 * step updates; this class owns the layout, the log binding, cancelation and the end-of-run status
 * area.
 */
public abstract class AbstractPackageDialog extends MJDialog
{
    private final DeploymentProcess             fProcess;
    private final File                          fLogFile;
    private final Configuration                 fConfiguration;

    /**
     * Written only inside finished(), on the event dispatch thread; once true, later end-of-run
     * notifications are ignored and the bottom button hides the dialog instead of disabling
     * itself.
     */
    private boolean                             fFinished;
    /**
     * Set by commandError and read when the run succeeds, so a successful run with stray error
     * output is shown as complete with warnings.
     */
    private boolean                             fWasThereAnError = false;
    private BufferedLogSource                   fLogSource;
    private LogFileDisplay                      fLogFileDisplay;
    private MJLabel                             fStatusLabel;
    private MJPanel                             fStatusPanel;
    private MJButton                            fCancelButton;
    private MJCheckBox                          fCheckBox;
    private HyperlinkTextLabel                  fArtifactHyperlink;
    private HyperlinkTextLabel                  fErrorHyperlink;
    /**
     * Both BROWSE and OPEN are required because openFileBrowser uses browse for network paths and
     * open for all others; when false, the checkbox and the output-folder link are never shown.
     */
    private static final boolean                sIsDesktopSupported;

    static
    {
        sIsDesktopSupported = Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
    }

    /**
     * A null client gives an ownerless dialog; the final false makes it non-modal. fProcess and
     * fConfiguration must be assigned before getPackagingLogLocation and createContent run, since
     * both read them; those subclass hooks run before the subclass constructor body.
     */
    public AbstractPackageDialog(ToolstripProjectClient client, DeploymentProcess process)
    {
        super(client == null ? null : (Frame) SwingUtilities.windowForComponent(client.getComponent()),
              BuiltInResources.getString("progress.package.title"), false);
        fProcess = process;
        fConfiguration = (Configuration) fProcess.getConfiguration();
        fLogFile = getPackagingLogLocation(fConfiguration);
        setup(createContent());
    }

    public static boolean isDesktopSupported()
    {
        return sIsDesktopSupported;
    }

    protected abstract File getPackagingLogLocation(Configuration configuration);

    /**
     * Same as passing a null client, so the dialog has no owner frame.
     */
    public AbstractPackageDialog(DeploymentProcess process)
    {
        this(null, process);
    }

    /**
     * Adds the content, sizes it, queues focus for the Cancel button, installs the close handler,
     * centers the window on its parent and packs it at a fixed size.
     */
    public void setup(final MJPanel content)
    {
        setName("progress.dialog");
        add(content);
        finishInitializing();
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing the window stops only an unfinished run; dispose() still cancels in
                // every case.
                if (!isFinished())
                {
                    fProcess.cancel();
                }
            }
        });
        WindowUtils.centerWindowOnParent(AbstractPackageDialog.this);
        pack();
        setResizable(false);
    }

    protected abstract BufferedLogSource getLogSource();

    protected abstract MJPanel createProcessPanel();

    protected abstract String getPreference();

    /**
     * Builds the row holding the "open output folder" checkbox and the Cancel/Close button, and
     * creates both hyperlinks; the hyperlinks are only added to the status panel when the run
     * ends.
     */
    private MJPanel createBottomPanel()
    {
        fCheckBox = new MJCheckBox(BuiltInResources.getString("details.build.checkbox"));
        fCheckBox.setName("output.dir.checkbox");
        // With no stored preference the box starts checked; otherwise the stored boolean is used,
        // so false leaves it unchecked. Each toggle is written back at once.
        fCheckBox.setSelected((Prefs.getPref(getPreference()) == null)
                              || Prefs.getBooleanPref(getPreference()));
        fCheckBox.setOpaque(false);
        fCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                Prefs.setBooleanPref(getPreference(),
                                     fCheckBox.isSelected());
            }
        });
        // Hidden until a successful run on a platform with desktop support; clicking it opens the
        // output folder.
        fArtifactHyperlink = new HyperlinkTextLabel(BuiltInResources.getString("details.build.hyperlink"),
                                                    new HyperlinkTextLabel.HyperlinkHandler()
        {
            public void processHyperlink(String linkText)
            {
                openFileBrowser();
            }
        });
        fArtifactHyperlink.setHyperlinkColor(new Color(93,134,178));
        fArtifactHyperlink.setFontColor(new Color(93,134,178));
        fArtifactHyperlink.getComponent().setVisible(false);
        fArtifactHyperlink.getComponent().setBorder(BorderFactory.createEmptyBorder());
        fArtifactHyperlink.getComponent().setName("package.dialog.hyperlink");
        // Shown only after a failed or canceled run; its text later depends on whether the log
        // file exists.
        fErrorHyperlink = new HyperlinkTextLabel(BuiltInResources.getString("details.error.hyperlink"),
                                                                           new HyperlinkTextLabel.HyperlinkHandler()
        {
            public void processHyperlink(String linkText)
            {
                // Asks MATLAB to run edit on the log file's absolute path with zero outputs,
                // submitted through the current MVM executor.
                MatlabFevalRequest req = new MatlabFevalRequest("edit", 0, new Object[] {fLogFile.getAbsolutePath()});
                MvmContext.get().getExecutor().submit(req);
            }
        });
        fErrorHyperlink.setHyperlinkColor(new Color(93,134,178));
        fErrorHyperlink.getComponent().setVisible(false);
        fErrorHyperlink.getComponent().setBorder(BorderFactory.createEmptyBorder());
        fErrorHyperlink.getComponent().setName("package.dialog.hyperlink");
        fCancelButton = new MJButton(BuiltInResources.getString("button.cancel"));
        fCancelButton.setName("progress.button.close");
        // Before the run ends, a click cancels and disables the button so it cannot be pressed
        // again; finished() re-enables it as Close. After the end, a click calls cancel and then
        // hides the dialog.
        fCancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                fProcess.cancel();

                if (!fFinished)
                {
                    fCancelButton.setEnabled(false);
                }
                else
                {
                    setVisible(false);
                }
            }
        });

        // Column 2 holds the checkbox and column 4 the button, in the centered second row with
        // 8dlu side margins.
        final MJPanel panel = new MJPanel(new FormLayout("8dlu:none, left:d:grow, 5dlu:none, fill:d:none, 8dlu:none",
                                                        "4dlu:grow, center:d:none, 10dlu:none"));

        final CellConstraints cellConstraints = new CellConstraints();
        // The checkbox is left out without desktop support because the folder could not be opened
        // anyway.
        if (sIsDesktopSupported)
        {
            panel.add(fCheckBox, cellConstraints.xy(2, 2));
        }
        panel.add(fCancelButton, cellConstraints.xy(4, 2));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Binds the log source to a display that writes the log file, then stacks the step panel,
     * status row and button row, and registers the process monitor.
     */
    private MJPanel createContent()
    {
        final MJPanel panel = new MJPanel();
        setBackground(new Color(248,248,246));
        panel.setOpaque(true);

        fLogSource = getLogSource();
        fLogSource.setProcess(fProcess);
        try
        {
            // If the log file cannot be opened, an error dialog is shown and fLogFileDisplay stays
            // null; the null checks in the monitor and in doFinishedActions skip log writes and
            // closing.
            fLogFileDisplay = new LogFileDisplay(fLogFile);
            fLogSource.bind(fLogFileDisplay);
        }
        catch(IOException e)
        {
            MJOptionPane.showMessageDialog(this,
                                            BuiltInResources.getString("savelog.error.nonwritable"),
                                            BuiltInResources.getString("savelog.error.nonwritable.title"),
                                            JOptionPane.ERROR_MESSAGE);

        }

        final MJPanel processPanel = createProcessPanel();
        final MJPanel cancelPanel = createBottomPanel();

        // Rows 2, 3 and 4 take the step panel, status row and button row, each spanning columns 2
        // to 4 inside 4dlu margins.
        panel.setLayout(new FormLayout("4dlu:none, fill:d:grow, center:d:grow, fill:d:grow, 4dlu:none",
                                       "4dlu:none, fill:d:none, fill:d:none, fill:d:none, 8dlu:none"));

        fStatusLabel = new MJLabel();
        fStatusPanel = new MJPanel(new FlowLayout());
        fStatusPanel.add(fStatusLabel);
        final CellConstraints cellConstraints = new CellConstraints();
        panel.add(processPanel, cellConstraints.xyw(2, 2, 3));
        panel.add(fStatusPanel, cellConstraints.xyw(2, 3, 3));
        panel.add(cancelPanel, cellConstraints.xyw(2, 4, 3));

        // The monitor may be called off the event dispatch thread; every end-of-run path goes
        // through finished(), which moves the work onto it.
        fProcess.addMonitor(new DeploymentProcessMonitor()
        {
            // Captured when the monitor is created during dialog construction, so the elapsed time
            // counts from then, not from the first sub-process.
            private final long startingTime = System.currentTimeMillis();

            @Override
            public void subProcessStarted(SubProcessType subProcess)
            {
                initializeProcess(subProcess);
            }

            @Override
            public void commandStarted(String command)
            {
            }

            @Override
            public void commandOutput(String output)
            {
            }

            @Override
            public void commandError(String output)
            {
                // Empty output and output containing the success phrase are ignored; anything
                // else, null included, marks the run as having errors. For example, "" is skipped
                // while "Warning: x" sets the flag.
                if ((output != null) &&
                    (output.isEmpty() ||
                     (output.contains("operation completed successfully"))))
                {
                    return;
                }
                fWasThereAnError = true;
            }

            @Override
            public void finished()
            {
                // The elapsed time is logged as minutes and seconds before the display is closed
                // by doFinishedActions; then the run is treated as a success.
                final long elapsed = System.currentTimeMillis() - startingTime;

                if (fLogFileDisplay != null)
                {
                    fLogFileDisplay.write(new LogMessage("Elapsed packaging time was: " +
                                    TimeUtils.millisecondsToDisplayableMinutesAndSeconds(elapsed) + ".",
                            LogMessageType.OUTPUT));
                }

                AbstractPackageDialog.this.finished(false);
            }

            @Override
            public void failed()
            {
                // A failure goes down the error path, which shows the log link.
                AbstractPackageDialog.this.finished(true);
            }

            @Override
            public void canceled()
            {
                // The dialog is hidden first, then the failure path still runs to close the log
                // and reset the button.
                MJUtilities.runOnEventDispatchThread(new Runnable()
                {
                    public void run()
                    {
                        setVisible(false);
                    }
                });

                AbstractPackageDialog.this.finished(true);
            }
        });

        return panel;
    }

    protected abstract void initializeProcess(SubProcessType process);

    protected abstract void updateProcessPanelForCompletion(boolean wasThereAnError);

    protected abstract void updateProcessPanelForFailure();

    /**
     * Closes the log display first so it is complete before any link to it is shown.
     */
    private void doFinishedActions(boolean wasSuccess)
    {
        if (fLogFileDisplay != null)
        {
            fLogFileDisplay.close();
        }

        if (wasSuccess)
        {
            updateProcessPanelForCompletion(fWasThereAnError);
            // Removing everything also drops fStatusLabel, so the status text is replaced by the
            // links added below.
            fStatusPanel.removeAll();

            // With errors, a warning link to the log comes first and the output link uses the
            // partial-success text.
            if (fWasThereAnError)
            {
                HyperlinkTextLabel warningHyperlink = new HyperlinkTextLabel(BuiltInResources.getString("details.warning.hyperlink"),
                                                                             new HyperlinkTextLabel.HyperlinkHandler()
                {
                    public void processHyperlink(String linkText)
                    {
                        MatlabFevalRequest req = new MatlabFevalRequest("edit", 0, new Object[] {fLogFile.getAbsolutePath()});
                        MvmContext.get().getExecutor().submit(req);
                    }
                });
                warningHyperlink.setHyperlinkColor(new Color(93,134,178));
                warningHyperlink.setFontColor(new Color(93,134,178));
                warningHyperlink.getComponent().setBorder(BorderFactory.createEmptyBorder());
                warningHyperlink.getComponent().setName("package.dialog.warning.hyperlink");
                warningHyperlink.getComponent().setVisible(true);
                fStatusPanel.add(warningHyperlink.getComponent());
                fArtifactHyperlink.setText(BuiltInResources.getString("details.build.hyperlink.partial"));
            }
            else
            {
                fArtifactHyperlink.setText(BuiltInResources.getString("details.build.hyperlink"));
            }

            if (sIsDesktopSupported)
            {
                fStatusPanel.add(fArtifactHyperlink.getComponent());
                fArtifactHyperlink.getComponent().setVisible(true);

                // The folder opens on its own only when the checkbox, which follows the stored
                // preference, is checked.
                if (fCheckBox.isSelected())
                {
                    openFileBrowser();
                }
            }
            else
            {
                // Without desktop support, a plain completion label replaces the output link.
                MJLabel completeLabel = new MJLabel(BuiltInResources.getString("details.build.complete"));
                fStatusPanel.add(completeLabel);
            }
        }
        else
        {
            // If no log file was written, a different link text is used.
            if (fLogFile.exists())
            {
                fErrorHyperlink.setText(BuiltInResources.getString("details.error.hyperlink"));
            }
            else
            {
                fErrorHyperlink.setText(BuiltInResources.getString("details.error.hyperlink.partial"));
            }
            // On failure the status label is hidden rather than removed, and the error link is
            // appended after it.
            fStatusLabel.setVisible(false);
            fStatusPanel.add(fErrorHyperlink.getComponent());
            fErrorHyperlink.getComponent().setVisible(true);

            updateProcessPanelForFailure();
        }
    }

    /**
     * Opens the folder containing param.output when the configuration has that key, else the
     * folder containing the configuration's file.
     */
    protected void openFileBrowser()
    {
        File output;
        if (fConfiguration.getParamKeys().contains("param.output"))
        {
          output = fConfiguration.getParamAsFile("param.output").getParentFile();
        }
        else
        {
            output = fConfiguration.getFile().getParentFile();
        }

        // On Windows, when param.output exists, Explorer is asked to select the output itself. If
        // launching it throws an IOException, the Desktop API is used instead.
        if (PlatformInfo.isWindows() && fConfiguration.getParamKeys().contains("param.output"))
        {
            try
            {
                // The path is quoted after "/select," so Explorer selects the output itself; exec
                // does not wait for Explorer, so only a launch IOException reaches the fallback.
                Runtime.getRuntime().exec("explorer.exe /select,\"" + fConfiguration.getParamAsFile("param.output") + "\"");
                return;
            }
            catch (IOException notSupported)
            { // Fall back to the Desktop API below
            }
        }

        try
        {
            // The canonical path is used so that a path beginning with two backslashes (a network
            // share) can be detected.
            String outputPath = output.getCanonicalPath();

            // Detect UNC paths and convert them to proper URIs.
            if (outputPath.startsWith("\\\\"))
            {
                // Special case -- network path
                File tempFile = new File(outputPath);
                URI uri = URI.create("file:///" + tempFile.toURI().getRawPath());
                Desktop.getDesktop().browse(uri);
            }
            else
            {
                Desktop.getDesktop().open(new File(outputPath));
            }
        }
        catch (IOException oops)
        {
            // Any IOException from browse, open or getCanonicalPath ends in one error dialog.
            JOptionPane.showMessageDialog(AbstractPackageDialog.this,
                                          BuiltInResources.getString("error.open.browser"),
                                          BuiltInResources.getString("error.open.browser.title"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Focus is requested on a later event-queue turn, so the button is focused only after the
     * current setup work is done.
     */
    private void finishInitializing()
    {
        setSize(getPreferredSize());
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                fCancelButton.requestFocus();
            }
        });
    }

    /**
     * Package-private; read by the window close handler to decide whether to cancel.
     */
    boolean isFinished()
    {
        return fFinished;
    }

    /**
     * For subclasses while the run is going; after the end the label is removed on success or
     * hidden on failure, so text set then is not shown.
     */
    protected void setStatusLabel(String label)
    {
        fStatusLabel.setText(label);
    }

    /**
     * Everything that we need to do once we're finished. Runs the work on the EDT, only once.
     */
    private void finished(final boolean hadError)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Guards against a second end notification, for example a failure after a cancel;
                // the check and the set both happen on the event dispatch thread.
                if (fFinished)
                {
                    return;
                }

                doFinishedActions(!hadError);
                // Relabels and re-enables the button the cancel handler disabled; fFinished is set
                // last so that later clicks hide the dialog.
                fCancelButton.setText(BuiltInResources.getString("button.close"));
                fCancelButton.setEnabled(true);
                fFinished = true;
            }
        });
    }

    /**
     * Cancels the process on every dispose, even after the run has finished.
     */
    @Override
    public void dispose()
    {
        fProcess.cancel();
        super.dispose();
    }

    /**
     * Row 1 holds the step icon and row 3 holds the busy indicator; on completion or failure the
     * indicator is removed and a result icon takes its slot. The step icon starts inactive and
     * switches to active on setActive, setComplete or setFailed.
     */
    protected static class ProcessStepPanel extends MJPanel
    {
        private MJLabel fIconLabel;
        private MJLabel fCompleteLabel;
        private MJLabel fCompleteWithWarningLabel;
        private MJLabel fFailedLabel;
        private BusyAffordance fBusyAffordance;
        private ImageIcon fActiveIcon;
        private ImageIcon fInactiveIcon;
        private String fActiveLabel;
        private boolean fIsComplete;

        public ProcessStepPanel(ImageIcon activeIcon, ImageIcon inactiveIcon, String activeLabel)
        {
            super();
            fActiveIcon = activeIcon;
            fInactiveIcon = inactiveIcon;
            fActiveLabel = activeLabel;
            fBusyAffordance = new BusyAffordance();
            fIconLabel = new MJLabel(fInactiveIcon);
            fCompleteLabel = new MJLabel(ResourceUtils.STEP_PASSED);
            fFailedLabel = new MJLabel(ResourceUtils.STEP_FAILED);
            fCompleteWithWarningLabel = new MJLabel(ResourceUtils.WARNING_ICO_24);

            // Row 3 is a fixed 15dlu slot so that swapping the busy indicator for a result icon
            // keeps the height.
            setLayout(new FormLayout("center:d:none",
                                     "center:d:none, 4dlu:none, 15dlu:none"));
            final CellConstraints cellConstraints = new CellConstraints();
            add(fIconLabel, cellConstraints.xy(1, 1));
            add(fBusyAffordance.getComponent(), cellConstraints.xy(1, 3));
            setOpaque(false);
        }

        /**
         * Only stored and returned here; the panel itself never displays this text.
         */
        public String getActiveLabel()
        {
            return fActiveLabel;
        }

        public void setActive()
        {
            fBusyAffordance.start();
            fIconLabel.setIcon(fActiveIcon);
        }

        public void setComplete()
        {
            setComplete(false);
        }

        /**
         * Stops and removes the busy indicator and puts the warning icon in row 3 when true, the
         * pass icon when false.
         */
        public void setComplete(boolean completeWithWarning)
        {
            fBusyAffordance.stop();
            fIconLabel.setIcon(fActiveIcon);
            remove(fBusyAffordance.getComponent());
            add(completeWithWarning ? fCompleteWithWarningLabel : fCompleteLabel, new CellConstraints().xy(1, 3));
            fIsComplete = true;
        }

        /**
         * Like setComplete but with the failed icon, and fIsComplete stays false.
         */
        public void setFailed()
        {
            fBusyAffordance.stop();
            fIconLabel.setIcon(fActiveIcon);
            remove(fBusyAffordance.getComponent());
            add(fFailedLabel, new CellConstraints().xy(1, 3));
        }

        public boolean isComplete() { return fIsComplete; }
    }
}

/*
 * Builds a modeless progress window around one DeploymentProcess and connects the two both ways:
 * user actions reach the process as cancel calls, and the process's end events come back through a
 * monitor that switches the window to its ended state. The log text area is attached to the same
 * process, so the run's output appears in the scroll pane. The fFinished flag decides whether the
 * button and the close box cancel the run or only close the window. The details toggle and the
 * window size are stored in ProjectPrefs, so the next dialog opens the same way. Disposing removes
 * the monitor and disposes the text area once.
 */
package com.mathworks.project.impl.logui;

import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJCheckBox;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectPrefs;
import com.mathworks.project.impl.engine.DeploymentProcessAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modeless window that follows one build or package run: a status line, a busy bar, the live log
 * (shown with the details toggle, in the size last given to it) and a Cancel button that cancels
 * the run and becomes Close once the run has ended.
 */
public final class BuildProgressDialog extends MJDialog {

    private final DeploymentProcess fProcess;
    private final DeploymentProcessAdapter fMonitor;
    private final BuildProgressTextArea fTextArea;
    private final MJLabel fStatusLabel;
    private final JProgressBar fProgressBar;
    private final MJCheckBox fDetailsCheckBox;
    private final MJScrollPane fLogPane;
    private final MJButton fCancelButton;

    /**
     * Set in ended when finished, failed or canceled is reported, and never reset; from then on
     * the button closes the window and closing no longer cancels.
     */
    private boolean fFinished;
    /**
     * Guards the cleanup in dispose so the monitor is removed and the text area disposed once,
     * even when dispose is called more than once.
     */
    private boolean fDisposed;

    public BuildProgressDialog(final Component owner, final DeploymentProcess process) {
        // The title depends only on the initial sub-process type: USER_REQUESTED_PACKAGE gives the
        // package title, any other type gives the build title; false makes the dialog modeless.
        super(getFrame(owner), BuiltInResources.getString(process.getInitialSubProcessType() == SubProcessType.USER_REQUESTED_PACKAGE ?
                "progress.package.title" : "progress.build.title"), false);
        fProcess = process;
        setName("progress.dialog");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        fTextArea = new BuildProgressTextArea();
        // Attaching the text area makes the log follow the run's output; fTextArea.dispose in
        // dispose is the matching teardown.
        fTextArea.setProcess(process);
        fLogPane = new MJScrollPane(fTextArea.getComponent());
        // pack uses this 600 by 300 preferred size whenever no saved size applies.
        fLogPane.setPreferredSize(new Dimension(600, 300));

        fStatusLabel = new MJLabel(BuiltInResources.getString("progress.running"));
        fStatusLabel.setName("progress.status");
        fProgressBar = new JProgressBar();
        fProgressBar.setIndeterminate(true);
        // Only the width is fixed at 360; the height stays the bar's own preferred height.
        fProgressBar.setPreferredSize(new Dimension(360, fProgressBar.getPreferredSize().height));

        fDetailsCheckBox = new MJCheckBox(BuiltInResources.getString("progress.details"));
        fDetailsCheckBox.setName("progress.details.checkbox");
        // The initial state comes from the saved preference, and the listener writes each change
        // back before relayout, so the next dialog opens with the same choice.
        fDetailsCheckBox.setSelected(ProjectPrefs.SHOW_PROGRESS_DETAILS.get());
        fDetailsCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectPrefs.SHOW_PROGRESS_DETAILS.set(fDetailsCheckBox.isSelected());
                showDetails(fDetailsCheckBox.isSelected());
            }
        });

        // While the run goes on the button cancels it; once the run has ended it closes the window.
        fCancelButton = new MJButton(BuiltInResources.getString("button.cancel"));
        fCancelButton.setName("progress.button.cancel");
        fCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fFinished) {
                    dispose();
                } else {
                    // Disabling the button blocks a second cancel while the run ends; ended
                    // enables it again as Close.
                    fCancelButton.setEnabled(false);
                    fProcess.cancel();
                }
            }
        });

        final MJPanel top = new MJPanel(new BorderLayout(0, 4));
        top.add(fStatusLabel, BorderLayout.NORTH);
        top.add(fProgressBar, BorderLayout.CENTER);
        final MJPanel bottom = new MJPanel(new BorderLayout());
        bottom.add(fDetailsCheckBox, BorderLayout.WEST);
        bottom.add(fCancelButton, BorderLayout.EAST);
        final MJPanel content = new MJPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(fLogPane, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);

        // The size is remembered only while the log is shown; without it the window keeps its
        // packed size.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (fLogPane.isVisible()) {
                    ProjectPrefs.PROGRESS_WIDTH.set(getWidth());
                    ProjectPrefs.PROGRESS_HEIGHT.set(getHeight());
                }
            }
        });
        // Closing the window while the run goes on cancels it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!fFinished) {
                    fProcess.cancel();
                }
            }
        });

        // All three end events go through ended and differ only in the status text key.
        fMonitor = new DeploymentProcessAdapter() {
            @Override
            public void finished() {
                ended("progress.finished");
            }

            @Override
            public void failed() {
                ended("progress.failed");
            }

            @Override
            public void canceled() {
                ended("progress.canceled");
            }
        };
        // Removed again in dispose, so a disposed dialog no longer reacts to the process.
        process.addMonitor(fMonitor);

        // Applies the saved toggle once before centring, so size and resizability already match
        // it.
        showDetails(fDetailsCheckBox.isSelected());
        WindowUtils.centerWindowOnParent(this);
    }

    private static Frame getFrame(final Component owner) {
        // A Window owner is used as is, any other component is resolved through
        // windowForComponent, and null stays null; only a Frame is passed on, so a dialog owner or
        // no owner gives an ownerless dialog.
        final Window window = owner == null ? null : (owner instanceof Window ? (Window) owner : SwingUtilities.windowForComponent(owner));
        return window instanceof Frame ? (Frame) window : null;
    }

    /**
     * Hiding the log also fixes the window size and packs it; showing it uses the saved size only
     * when both parts are positive, e.g. 0 by 400 falls back to pack.
     */
    private void showDetails(final boolean show) {
        fLogPane.setVisible(show);
        setResizable(show);
        final int width = ProjectPrefs.PROGRESS_WIDTH.get();
        final int height = ProjectPrefs.PROGRESS_HEIGHT.get();
        if (show && width > 0 && height > 0) {
            setSize(width, height);
        } else {
            pack();
        }
    }

    private void ended(final String statusKey) {
        // The end arrives through the process monitor, so the Swing updates are handed to
        // MJUtilities.runOnEventDispatchThread.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                fFinished = true;
                // Stops the busy animation once the run has ended.
                fProgressBar.setIndeterminate(false);
                fStatusLabel.setText(BuiltInResources.getString(statusKey));
                fCancelButton.setText(BuiltInResources.getString("button.close"));
                fCancelButton.setEnabled(true);
            }
        });
    }

    @Override
    public void dispose() {
        if (!fDisposed) {
            fDisposed = true;
            fProcess.removeMonitor(fMonitor);
            fTextArea.dispose();
        }
        // super.dispose runs on every call; only the cleanup above is guarded.
        super.dispose();
    }
}

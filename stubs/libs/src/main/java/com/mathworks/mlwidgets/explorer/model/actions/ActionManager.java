/*
 * Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model.actions): runs
 * the host's file actions. Open (in or outside the host) opens each file with the desktop's
 * application for it, Locate on disk opens the folder holding it, Change folder makes its folder the
 * host's current folder. The providers applicable to the first entry may make an action depend on a
 * test of the input.
 */
package com.mathworks.mlwidgets.explorer.model.actions;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.matlab.api.explorer.ActionDefinition;
import com.mathworks.matlab.api.explorer.ActionInput;
import com.mathworks.matlab.api.explorer.ActionInputSource;
import com.mathworks.matlab.api.explorer.ActionProvider;
import com.mathworks.matlab.api.explorer.ActionRegistry;
import com.mathworks.matlab.api.explorer.CoreActionID;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.matlab.api.explorer.Status;
import com.mathworks.util.Log;
import com.mathworks.util.Predicate;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class ActionManager {
    private final ActionInputSource fInputSource;
    private final List<ActionProvider> fProviders;

    public ActionManager(String name, ActionInputSource inputSource, List<ActionProvider> providers, boolean flag1, boolean flag2,
                         Object[] contextMenuIds) {
        fInputSource = inputSource;
        fProviders = new ArrayList<ActionProvider>(providers);
    }

    /**
     * Whether the action applies to the entries: there are some, and the tests set by the applicable
     * providers accept them.
     */
    public boolean isVisibleOnContextMenu(CoreActionID id, List<FileSystemEntry> entries) {
        return !entries.isEmpty() && isEnabled(id, entries);
    }

    private boolean isEnabled(CoreActionID id, List<FileSystemEntry> entries) {
        final Map<CoreActionID, Predicate<ActionInput>> tests = new EnumMap<CoreActionID, Predicate<ActionInput>>(CoreActionID.class);
        ActionRegistry registry = new ActionRegistry() {
            public ActionDefinition getAction(final CoreActionID action) {
                return new ActionDefinition() {
                    public void setEnabled(Predicate<ActionInput> enabled) {
                        tests.put(action, enabled);
                    }
                };
            }
        };
        for (ActionProvider provider : fProviders) {
            if (provider.isApplicable(entries.get(0))) {
                provider.configureActions(registry);
            }
        }
        Predicate<ActionInput> test = tests.get(id);
        return test == null || test.accept(fInputSource.createInput(entries));
    }

    /**
     * Runs the action on a background thread; the status completes when it is done.
     */
    public Status run(final CoreActionID id, final List<FileSystemEntry> entries) {
        final DoneStatus status = new DoneStatus();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    for (FileSystemEntry entry : entries) {
                        File file = entry.getLocation().toFile();
                        switch (id) {
                            case OPEN:
                            case OPEN_OUTSIDE_MATLAB:
                                open(file);
                                break;
                            case LOCATE_ON_DISK:
                                open(file.getParentFile());
                                break;
                            case CD_TO_LOCATION:
                                MatlabPath.setCWD(file.getParentFile().getPath());
                                break;
                        }
                    }
                } finally {
                    status.done();
                }
            }
        }, "File action");
        thread.setDaemon(true);
        thread.start();
        return status;
    }

    private static void open(File file) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                Log.logException(e);
            }
        }
    }

    private static final class DoneStatus implements Status {
        private final List<Runnable> fRunnables = new ArrayList<Runnable>();
        private boolean fDone;

        public void addCompletionOrCancellationRunnable(Runnable runnable) {
            synchronized (this) {
                if (!fDone) {
                    fRunnables.add(runnable);
                    return;
                }
            }
            runnable.run();
        }

        /**
         * Runs the runnables waiting for the action on the event dispatch thread.
         */
        void done() {
            final List<Runnable> runnables;
            synchronized (this) {
                fDone = true;
                runnables = new ArrayList<Runnable>(fRunnables);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (Runnable runnable : runnables) {
                        runnable.run();
                    }
                }
            });
        }
    }
}

package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.util.RequestFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation for {@link DeploymentProcess}.
 */
final class DeploymentProcessImpl implements DeploymentProcess{

    private final Configuration fConfiguration;
    private final Object fCancelLock;
    private final Object fMonitorListLock;

    private final List<DeploymentProcessMonitor> fMonitors;
    private final RequestFilter fCancelRequestor;

    private Thread fThread;
    private final SubProcessType fInitialSubProcessType;
    private SubProcessType fCurrentSubProcessType;

    private boolean fStarted;
    private boolean fCancelRequested;
    private Command fCurrentCommand;

    /**
     * Creates a new `DeploymentProcess`.
     *  @param subProcessType   The initial `SubProcessType` for this process.
     * @param configuration The current `Configuration` for this process.
     */
    DeploymentProcessImpl(final Configuration configuration, final SubProcessType subProcessType) {
        fCurrentSubProcessType = subProcessType;
        fInitialSubProcessType = subProcessType;
        fConfiguration = configuration;
        fCancelLock = new Object();
        fMonitorListLock = new Object();
        fMonitors = new ArrayList<DeploymentProcessMonitor>();
        // The cancel action holds fCancelLock, the same lock held by setCurrentCommand and the
        // fire methods. It therefore cancels either the old or the new command and never runs in
        // the middle of a swap.
        fCancelRequestor = new RequestFilter(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (fCancelLock) {
                            fCancelRequested = true;
                            if (fCurrentCommand != null) {
                                fCurrentCommand.cancel();
                            }
                        }
                    }
                });
    }

    void setCurrentSubProcessType(final SubProcessType subProcessType) {
        fCurrentSubProcessType = subProcessType;
    }

    @Override
    public SubProcessType getCurrentSubProcessType() {
        return fCurrentSubProcessType;
    }

    synchronized void setThread(final Thread thread) {
        fThread = thread;
    }

    /**
     * Starts the deployment process from wherever it left off.
     */
    @Override
    public synchronized void start() {
        // setThread must come first, and start must not be called from that thread. Only the first
        // call starts it, so the Thread is never started twice, which would throw
        // IllegalThreadStateException.
        assert fThread != null;
        assert !fThread.equals(Thread.currentThread());
        if (!fStarted) {
            fStarted = true;
            fThread.start();
        }
    }

    /**
     * Sets the current `Command` that is being executed.
     * Synchronized so that it is consistent with cancel requests.
     */
    CommandStatusImpl setCurrentCommand(final Command command) {
        final CommandStatusImpl status;
        // Swapping the command and notifying monitors under fCancelLock means no output or cancel
        // can slip in between. The command must be non-null because toString is called on it.
        synchronized (fCancelLock) {
            fCurrentCommand = command;
            // Lock order is fCancelLock, then fMonitorListLock inside getMonitors. Nothing in this
            // class takes them in the reverse order.
            for (final DeploymentProcessMonitor monitor : getMonitors()) {
                monitor.commandStarted(command.toString());
            }
            status = new CommandStatusImpl(command, this);
        }
        return status;
    }

    /**
     * Returns the `Configuration` of the current deployment configuration.
     */
    @Override
    public Configuration getConfiguration() {
        return fConfiguration;
    }

    /**
     * Returns the original starting `SubProcessType`.
     */
    @Override
    public SubProcessType getInitialSubProcessType() {
        return fInitialSubProcessType;
    }

    /**
     * Cancels this `DeploymentProcess`.
     */
    @Override
    public void cancel() {
        fCancelRequestor.request();
    }

    /**
     * Checks whether this `DeploymentProcess` has been canceled.
     */
    boolean isCancelRequested() {
        synchronized (fCancelLock) {
            return fCancelRequested;
        }
    }

    /**
     * Adds a `DeploymentProcessMonitor` to receive updates on the current `DeploymentProcess`.
     */
    @Override
    public void addMonitor(final DeploymentProcessMonitor monitor) {
        synchronized (fMonitorListLock) {
            fMonitors.add(monitor);
        }
    }

    /**
     * Adds a `DeploymentProcessMonitor` that is told of each event before the monitors added so far.
     */
    @Override
    public void addMonitorToFront(final DeploymentProcessMonitor monitor) {
        synchronized (fMonitorListLock) {
            fMonitors.add(0, monitor);
        }
    }

    /**
     * Removes a `DeploymentProcessMonitor`.
     */
    @Override
    public void removeMonitor(final DeploymentProcessMonitor monitor) {
        synchronized (fMonitorListLock) {
            fMonitors.remove(monitor);
        }
    }

    /**
     * Returns a copy of the list of monitors.
     * Synchronized to guarantee a consistent result.
     */
    List<DeploymentProcessMonitor> getMonitors() {
        synchronized (fMonitorListLock) {
            // A copy is returned so callers can iterate while monitors are added or removed,
            // without ConcurrentModificationException.
            return new ArrayList<DeploymentProcessMonitor>(fMonitors);
        }
    }

    /**
     * Fires an output line to all monitors if the `Command` is the current `Command`.
     * Synchronized to ensure that results after a cancel request do not get forwarded to
     * clients.
     */
    void fireOutputLine(final Command command, final String line) {
        synchronized (fCancelLock) {
            // Lines from any command other than the current one are dropped, including lines from
            // a command replaced since. The command argument must be non-null.
            if (command.equals(fCurrentCommand)) {
                for (final DeploymentProcessMonitor monitor : getMonitors()) {
                    monitor.commandOutput(line);
                }
            }
        }
    }

    /**
     * Fires an error line to all monitors if the `Command` is the current `Command`.
     * Synchronized to ensure that results after a cancel request do not get forwarded to
     * clients.
     */
    void fireErrorLine(final Command command, final String line) {
        synchronized (fCancelLock) {
            // Same rule as fireOutputLine: only the current command's error lines reach monitors.
            if (command.equals(fCurrentCommand)) {
                for (final DeploymentProcessMonitor monitor : getMonitors()) {
                    monitor.commandError(line);
                }
            }
        }
    }

}

/*
 * Runs an external program from an argument array and streams its standard output and error, line
 * by line, into a CommandStatus through two ReadWorker threads. execute starts the process and
 * both workers under fProcessLock, then blocks on the workers' latches until both streams end.
 * cancel can come from another thread: it sets fStopped, marks the workers so their read errors
 * are ignored, and destroys the process. destroyProcess is the single place that ends the process,
 * runs the optional cleanup and closes the readers, and it takes the same lock so these steps
 * never interleave with process creation.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.ProcessWrapper;
import com.mathworks.project.api.ProcessWrapperApi;
import com.mathworks.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

/**
 * Common process wrapper used to run executables and capture their output.
 */
public final class ProcessWrapperImpl implements ProcessWrapper {

    /**
     * Reported as the source of every CommandExecutionException this wrapper raises.
     */
    private final Command fCommand;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not alter the launched
     * command.
     */
    private final String[] fCommandLineArray;
    private final CommandStatus fStatus;
    /**
     * Printed ahead of the exception's own message when launching or waiting throws.
     */
    private final String fFailureMessage;
    private final Object fProcessLock;

    /**
     * May be null; runs after the process ends or is destroyed, or when execute returns early
     * because of an earlier cancel.
     */
    private final Runnable fCleanup;
    private final File fWorkingDirectory;
    /**
     * Always null, so Runtime.exec gives the child this JVM's environment.
     */
    private final String[] fEnv;
    /**
     * When false, execute never reports finished, leaving the caller free to run more steps before
     * reporting completion itself.
     */
    private final boolean fFinishStatus;
    /**
     * Null before launch and again after destroyProcess, which makes later destroy calls skip the
     * wait and the cleanup.
     */
    private Process fProcess;
    /**
     * Volatile because cancel, the catch block and the reader threads write it while execute reads
     * it.
     */
    private volatile boolean fStopped;

    private BufferedReader fOutput;
    private BufferedReader fError;
    private ReadWorker fOutWorker;
    private ReadWorker fErrorWorker;

    /**
     * No cleanup; delegates to the five-argument form.
     */
    public ProcessWrapperImpl(final Command command,
                              final String command_line,
                              final CommandStatus status,
                              final String failure_message) {
        this(command, command_line, status, failure_message, null);
    }

    /**
     * Splits a single command-line string into arguments with ProcessWrapperApi.parse, uses the
     * current process's working directory, and reports finished on success.
     */
    public ProcessWrapperImpl(final Command command,
                              final String command_line,
                              final CommandStatus status,
                              final String failure_message,
                              final Runnable cleanup_function) {
        this(command,
             ProcessWrapperApi.parse(command_line),
             status,
             failure_message,
             cleanup_function,
             null,
             true);
    }

    public ProcessWrapperImpl(final Command command,
                              final String[] command_line_array,
                              final CommandStatus status,
                              final String failure_message,
                              final Runnable cleanup_function,
                              final File working_directory,
                              final boolean finish_status) {
        fCleanup = cleanup_function;
        fCommand = command;
        fCommandLineArray = command_line_array.clone();
        fStatus = status;
        fFailureMessage = failure_message;
        fProcessLock = new Object();
        fWorkingDirectory = working_directory;
        fEnv = null;
        fFinishStatus = finish_status;
    }

    /**
     * Executes a process via {@link Runtime#exec}, writing output and errors to the passed in
     * `CommandStatus`. Additionally, blocks until {@link #cancel} is called or the child process
     * finishes.
     */
    @Override
    public void execute() {
        try {
            synchronized (fProcessLock) {
                // A cancel that came before execute means no process is started; cleanup runs here
                // because destroyProcess will find fProcess null and skip it.
                if (fStopped) {
                    if (fCleanup != null) {
                        fCleanup.run();
                    }
                    return;
                }
                // An IOException here, such as a missing executable, is caught below and reported
                // as a failure.
                fProcess = Runtime.getRuntime().exec(fCommandLineArray, fEnv, fWorkingDirectory);
                fOutput = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
                fError = new BufferedReader(new InputStreamReader(fProcess.getErrorStream()));
                fOutWorker = new ReadWorker(fOutput, false);
                fErrorWorker = new ReadWorker(fError, true);
            }

            // Started outside the lock so cancel can take it and destroy the process while lines
            // are still being read.
            fOutWorker.start();
            fErrorWorker.start();

            // readLine returns null once the child's pipes close, so both latches drop when the
            // process exits or is destroyed.
            fOutWorker.waitUntilFinished();
            fErrorWorker.waitUntilFinished();

        } catch (Exception e) {
            // Also reached when the wait on a latch is interrupted; fStopped blocks the finished
            // report in the finally block.
            fStopped = true;
            fStatus.printErrorLine(fFailureMessage);
            fStatus.printErrorLine(e.getLocalizedMessage());
            fStatus.failed(new CommandExecutionException(fCommand, e));
        } finally {
            // The finally block always waits for exit, runs cleanup and closes the readers. A
            // nonzero exit code or an interrupted wait reports failed. Otherwise finished is
            // reported only when fFinishStatus is set and no failure or cancel came first.
            if (destroyProcess(false) != 0) {
                // For example, a child that exits with code 2 is reported as failed here even
                // though no exception was thrown.
                fStatus.failed(new CommandExecutionException(fCommand));
            } else if (fFinishStatus && !fStopped) {
                fStatus.finished();
            }
        }
    }

    @Override
    public void cancel() {
        // Set first so an execute that has not yet launched returns early, and a running one does
        // not report finished.
        fStopped = true;
        // Workers are null when cancel comes before execute; marking them makes the IOException
        // from their closed reader go unreported.
        if (fOutWorker != null) {
            fOutWorker.cancel();
        }
        if (fErrorWorker != null) {
            fErrorWorker.cancel();
        }

        // Destroys without waiting and closes the readers, which unblocks the workers' readLine
        // calls.
        destroyProcess(true);
        fStatus.canceled();
    }

    /**
     * Stops the child process and the reader threads.
     *
     * @param immediately   Whether to wait for the process to finish or not.
     * @return the process's error code,
     *         `0` if all went well, or `1` if waiting for the process was interrupted
     */
    private int destroyProcess(boolean immediately) {
        // Stays 0 when no process exists or it was destroyed immediately.
        int error = 0;
        try {
            synchronized (fProcessLock) {
                if (fProcess != null) {
                    if (immediately) {
                        // We shouldn't wait for the process to finish
                        fProcess.destroy();
                    } else {
                        try {
                            // We _should_ wait for the process to finish
                            error = fProcess.waitFor();
                        } catch (InterruptedException e) {
                            // Interrupts are treated as errors
                            error = 1;
                        }
                    }
                    if (fCleanup != null) {
                        fCleanup.run();
                    }
                }

                fProcess = null;
                if (fOutput != null) {
                    // Closing a reader that a worker is still reading makes its readLine throw,
                    // which the worker ignores when canceled.
                    fOutput.close();
                }
                if (fError != null) {
                    fError.close();
                }
            }
        } catch (IOException e) {
            // A close failure is only logged and leaves the returned code unchanged.
            Log.logException(e);
        }

        return error;
    }

    /**
     * Copies one stream of the child into fStatus, sending lines to the error or output channel by
     * fIsErrorStream.
     */
    private class ReadWorker extends Thread {

        private final BufferedReader fReader;
        private final boolean fIsErrorStream;
        /**
         * Counted down exactly once, when run ends, to release waitUntilFinished.
         */
        private final CountDownLatch fLatch;
        private volatile boolean fCanceled;

        ReadWorker(final BufferedReader reader, final boolean isErrorStream) {
            fReader = reader;
            fIsErrorStream = isErrorStream;
            fLatch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            try {
                String line;
                final BufferedReader reader = fReader;
                while ((line = reader.readLine()) != null) {
                    if (fIsErrorStream) {
                        fStatus.printErrorLine(line);
                    } else {
                        fStatus.printOutputLine(line);
                    }
                }
            } catch (IOException e) {
                // An unexpected read error stops the wrapper, reports failure and waits for the
                // process to end.
                if(!fCanceled){
                    fStopped = true;
                    fStatus.failed(new CommandExecutionException(fCommand, e));
                    destroyProcess(false);
                }
            } finally {
                // In finally so execute is released even when reading throws.
                fLatch.countDown();
            }
        }

        public void waitUntilFinished() throws InterruptedException {
            fLatch.await();
        }

        public void cancel(){
            fCanceled = true;
        }
    }
}

/*
 * Holds the completion state of one command, and the engine thread waits on it until the command
 * reports an outcome. A single-count latch is released by canceled, finished or failed, and after
 * that waitForCompletion returns. Output and error lines are passed on to the owning
 * DeploymentProcessImpl together with the command they belong to.
 */
package com.mathworks.project.impl.engine;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;

import java.util.concurrent.CountDownLatch;

final class CommandStatusImpl implements CommandStatus {

    private final DeploymentProcessImpl fProcess;
    private final Command fCommand;

    /**
     * Count of one: the first outcome call releases any waiter, and later outcome calls leave the
     * latch at zero.
     */
    private final CountDownLatch fCompletion;
    private boolean fCanceled;
    private CommandExecutionException fException;

    CommandStatusImpl(Command command, DeploymentProcessImpl process) {
        fCommand = command;
        fProcess = process;

        fCompletion = new CountDownLatch(1);
    }

    /**
     * Blocks until canceled, finished or failed has been called, and returns at once if one
     * already was.
     */
    void waitForCompletion() throws InterruptedException {
        fCompletion.await();
    }

    public void canceled() {
        fCanceled = true;
        fCompletion.countDown();
    }

    public void finished() {
        fCompletion.countDown();
    }

    /**
     * A call with a null exception releases the latch but leaves hasFailed false.
     */
    public void failed(CommandExecutionException e) {
        fException = e;
        fCompletion.countDown();
    }

    public void printErrorLine(String line) {
        fProcess.fireErrorLine(fCommand, line);
    }

    public void printOutputLine(String line) {
        fProcess.fireOutputLine(fCommand, line);
    }

    public boolean isCanceled() {
        return fCanceled;
    }

    public boolean hasFailed() {
        return fException != null;
    }

    public CommandExecutionException getError() {
        return fException;
    }
}

/*
 * Stand-in for the host program's engine interface (com.mathworks.mvm.exec): waits for an engine
 * request on a background thread, then calls done() on the event dispatch thread.
 */
package com.mathworks.mvm.exec;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

public class MvmSwingWorker<T> {
    private final FutureResult<T> fFuture;

    public MvmSwingWorker(FutureResult<T> future) {
        fFuture = future;
    }

    protected void done() {
    }

    /**
     * The answer of the request; its failure (or an interruption while waiting) as an
     * ExecutionException.
     */
    public T get() throws ExecutionException {
        try {
            return fFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }

    public void runWhenReady() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    fFuture.get();
                } catch (Exception e) {
                    // done() reads the outcome through get().
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        done();
                    }
                });
            }
        }, "MvmSwingWorker");
        thread.setDaemon(true);
        thread.start();
    }
}

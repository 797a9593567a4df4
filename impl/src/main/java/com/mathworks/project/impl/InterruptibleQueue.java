/*
 * Collects requests into batches handled on a worker thread. request appends under fQueueLock and
 * starts the thread on first use. Each loop pass waits up to the interval, or until force
 * notifies, then drains the whole queue and gives any non-empty batch to the processor. dispose
 * ends the loop after its current pass, and disposeAndWait also wakes it and blocks until the
 * worker reports its exit on fDeadSignal.
 */
package com.mathworks.project.impl;

import com.mathworks.util.ParameterRunnable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class InterruptibleQueue<T> {

    private final long fInterval;
    private final ParameterRunnable<List<T>> fProcessor;

    private final Object fForceSignal;
    private final Object fDeadSignal;
    private final Object fQueueLock;
    private final List<T> fQueue;
    private final Thread fThread;

    private volatile boolean fStarted;
    private volatile boolean fDisposed;
    /**
     * Read and written only under fDeadSignal; set once, when the loop exits.
     */
    private boolean fDead;

    public InterruptibleQueue(final long intervalMs, final ParameterRunnable<List<T>> processor) {
        fInterval = intervalMs;
        fProcessor = processor;
        fForceSignal = new Object();
        fDeadSignal = new Object();
        fQueueLock = new Object();
        fQueue = new LinkedList<T>();
        fThread = new Thread(new Runnable() { public void run() { loop(); } });
    }

    /**
     * @param request     Request to process.
     */
    public void request(final T request) {
        synchronized (fQueueLock) {
            fQueue.add(request);
            if (!fStarted) {
                // Starting the thread under the lock means only the first caller starts it; a
                // second start would throw.
                fThread.start();
                fStarted = true;
            }
        }
    }

    /**
     * Dispose the queue itself.
     */
    public void dispose() {
        fDisposed = true;
    }

    /**
     * Allows outstanding requests to be cancelled.
     */
    public void cancelPendingRequests() {
        synchronized (fQueueLock) {
            fQueue.clear();
        }
    }

    /**
     * Force the processor.
     */
    public void force() {
        synchronized (fForceSignal) {
            fForceSignal.notifyAll();
        }
    }

    private void loop() {
        while (!fDisposed) {
            try {
                synchronized (fForceSignal) {
                    // A timeout, a force and an interrupt all lead to the same drain below.
                    fForceSignal.wait(fInterval);
                }
            }
            catch (InterruptedException ex) {
                /* ignore */
            }

            final List<T> requests;
            synchronized (fQueueLock) {
                // The batch is copied and the queue cleared under the lock, so requests arriving
                // during processing land in the next batch. The processor runs outside the lock,
                // so request never waits on it.
                requests = new ArrayList<T>(fQueue);
                fQueue.clear();
            }

            if (!requests.isEmpty()) {
                fProcessor.run(requests);
            }
        }

        synchronized (fDeadSignal) {
            fDead = true;
            fDeadSignal.notifyAll();
        }
    }

    /**
     * Marks the queue disposed and wakes the loop, then blocks until a started worker has left
     * the loop.
     */
    public void disposeAndWait() {
        dispose();
        force();

        try {
            synchronized (fDeadSignal) {
                // If the worker was never started, this returns at once, because nothing would
                // ever set fDead.
                while (fStarted && !fDead) {
                    fDeadSignal.wait();
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the maker's utility library (com.mathworks.util): collects requests into batches. The
 * first request of a batch waits at most the given delay; then the combiner turns the batch into one
 * runnable, which runs on a single background thread.
 */
package com.mathworks.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestAggregator<T> {
    private final Combiner<T, Runnable> fCombiner;
    private final int fMaxDelay;
    private final ScheduledThreadPoolExecutor fExecutor;
    private final List<T> fPending = new ArrayList<T>();
    /**
     * Batches scheduled or running.
     */
    private int fBusy;
    private volatile Thread fThread;

    public RequestAggregator(Combiner<T, Runnable> combiner, int maxDelayMs) {
        fCombiner = combiner;
        fMaxDelay = maxDelayMs;
        fExecutor = RequestQueue.createExecutor("RequestAggregator");
    }

    public void setName(String name) {
        fExecutor.setThreadFactory(RequestQueue.createThreadFactory(name));
    }

    public synchronized void request(T request) {
        fPending.add(request);
        if (fPending.size() == 1) {
            fBusy++;
            fExecutor.schedule(new Runnable() {
                public void run() {
                    runBatch();
                }
            }, fMaxDelay, TimeUnit.MILLISECONDS);
        }
    }

    private void runBatch() {
        fThread = Thread.currentThread();
        final List<T> batch;
        synchronized (this) {
            batch = new ArrayList<T>(fPending);
            fPending.clear();
        }
        try {
            fCombiner.combine(batch).run();
        } catch (RuntimeException e) {
            Log.logException(e);
        } finally {
            synchronized (this) {
                fBusy--;
                notifyAll();
            }
        }
    }

    /**
     * Blocks until no request is waiting and no batch is running. On the aggregator's own thread
     * it returns at once, because waiting there would wait for itself.
     */
    public synchronized void waitForPendingRequests() {
        if (Thread.currentThread() == fThread) {
            return;
        }
        while (fBusy > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

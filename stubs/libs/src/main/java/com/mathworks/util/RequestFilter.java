/*
 * Stand-in for the maker's utility library (com.mathworks.util): coalesces requests. The first
 * request schedules one run of the runnable after the delay, on a background thread; requests made
 * before that run starts join it.
 */
package com.mathworks.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestFilter {
    private static final int DEFAULT_DELAY_MS = 50;

    private final Runnable fRunnable;
    private final int fDelay;
    private final ScheduledThreadPoolExecutor fExecutor;
    private ScheduledFuture<?> fPending;

    public RequestFilter(Runnable runnable) {
        this(runnable, DEFAULT_DELAY_MS);
    }

    public RequestFilter(Runnable runnable, int delayMs) {
        fRunnable = runnable;
        fDelay = delayMs;
        fExecutor = RequestQueue.createExecutor("RequestFilter");
    }

    public void setName(String name) {
        fExecutor.setThreadFactory(RequestQueue.createThreadFactory(name));
    }

    public synchronized void request() {
        if (fPending == null) {
            fPending = fExecutor.schedule(new Runnable() {
                public void run() {
                    synchronized (RequestFilter.this) {
                        fPending = null;
                    }
                    try {
                        fRunnable.run();
                    } catch (RuntimeException e) {
                        Log.logException(e);
                    }
                }
            }, fDelay, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void cancelPendingRequests() {
        if (fPending != null) {
            fPending.cancel(false);
            fPending = null;
        }
    }
}

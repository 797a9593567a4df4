/* Stand-in for the maker's utility library (com.mathworks.util): runs requests one after another on a named background thread. */
package com.mathworks.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class RequestQueue {
    private final ScheduledThreadPoolExecutor fExecutor;

    public RequestQueue(String name) {
        fExecutor = createExecutor(name);
    }

    /**
     * Runs the request on the queue's thread after the delay.
     */
    public void add(Runnable request, long delayMs) {
        fExecutor.schedule(request, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * One daemon thread, made when needed and ended after a while without work.
     */
    static ScheduledThreadPoolExecutor createExecutor(String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, createThreadFactory(name));
        executor.setKeepAliveTime(5, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    static ThreadFactory createThreadFactory(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}

/*
 * Batches items requested from any thread and hands each batch to a processor through the Swing
 * event thread. request queues an item and starts a repeating timer; each tick drains the queue
 * under the lock and passes a copy on, and a tick that finds the queue empty stops the timer.
 * force flushes at once, cancelPendingRequests drops queued items, and dispose makes later
 * requests throw.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.ParameterRunnable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.swing.Timer;

public final class SwingAggregator<T>
{

    private final ParameterRunnable<List<T>> fProcessor;
    private final Timer fTimer;
    private final Queue<T> fQueue;
    private final Object fLock;
    /**
     * Volatile so a dispose on one thread is seen by request and process on others without taking
     * the lock.
     */
    private volatile boolean fDisposed;

    public SwingAggregator(int aggregatePeriod, ParameterRunnable<List<T>> processor)
    {
        fProcessor = processor;
        fQueue = new LinkedList<T>();
        fLock = new Object();
        // The timer delay is in milliseconds; items requested within one period share a batch.
        fTimer = new Timer(aggregatePeriod, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                process();
            }
        });
        fTimer.setRepeats(true);
    }

    private void process()
    {
        if (fDisposed) {
            return;
        }
        final List<T> currentRequests;
        synchronized (fLock) {
            if (fQueue.isEmpty()) {
                // Stopping on an empty tick keeps an idle aggregator quiet; the next request
                // starts the timer again.
                fTimer.stop();
                return;
            }
            // Copied under the lock so requests arriving meanwhile go into the emptied queue and
            // land in the next batch.
            currentRequests = new LinkedList<T>(fQueue);
            fQueue.clear();
        }

        // force may call process off the event thread, so the processor is always routed through
        // runOnEventDispatchThread.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fProcessor.run(currentRequests);    
            }
        });
    }

    public void request(T req)
    {
        if (fDisposed) {
            throw new IllegalStateException("Aggregator has already been disposed");
        }
        synchronized (fLock) {
            fQueue.offer(req);
            if (!fTimer.isRunning()) {
                fTimer.start();
            }
        }
    }

    public void dispose()
    {
        fDisposed = true;
        synchronized (fLock) {
            fTimer.stop();
        }
    }

    public void force()
    {
        synchronized (fLock) {
            fTimer.stop();
        }
        process();
    }

    public void cancelPendingRequests()
    {
        synchronized (fLock) {
            fQueue.clear();
            fTimer.stop();
        }
    }
}

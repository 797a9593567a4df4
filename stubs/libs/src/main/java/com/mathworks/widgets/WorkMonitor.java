/*
 * Stand-in for the maker's library: keeps track of running tasks and tells its listeners (on the event
 * dispatch thread) whenever a task starts or finishes. Safe to use from any thread. The task names
 * are not shown.
 */
package com.mathworks.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WorkMonitor {

    private final List<Task> fTasks = new ArrayList<Task>();
    private final List<ChangeListener> fListeners = new CopyOnWriteArrayList<ChangeListener>();

    public void addChangeListener(ChangeListener listener) {
        fListeners.add(listener);
    }

    /** True while an unfinished task asked for the wait cursor. */
    public synchronized boolean shouldUseWaitCursor() {
        for (Task task : fTasks) {
            if (task.fUseWaitCursor) {
                return true;
            }
        }
        return false;
    }

    public Task startTask(String name, boolean useWaitCursor) {
        final Task task = new Task(useWaitCursor);
        synchronized (this) {
            fTasks.add(task);
        }
        fireChanged();
        return task;
    }

    private void fireChanged() {
        final Runnable fire = new Runnable() {
            public void run() {
                final ChangeEvent event = new ChangeEvent(WorkMonitor.this);
                for (ChangeListener listener : fListeners) {
                    listener.stateChanged(event);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            fire.run();
        } else {
            SwingUtilities.invokeLater(fire);
        }
    }

    public final class Task {
        private final boolean fUseWaitCursor;

        private Task(boolean useWaitCursor) {
            fUseWaitCursor = useWaitCursor;
        }

        /** Ends the task; a second call does nothing. */
        public void finished() {
            final boolean removed;
            synchronized (WorkMonitor.this) {
                removed = fTasks.remove(this);
            }
            if (removed) {
                fireChanged();
            }
        }
    }
}

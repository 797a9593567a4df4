/*
 * Saves a project automatically after it changes. Each property change of the project, or an
 * explicit requestSave call, becomes a SaveRequest queued on a RequestAggregator. The aggregator's
 * combiner turns a batch into one runnable that performs the renames in order plus at most one
 * plain save. Flushers wait for queued requests: destroy flushes after unsubscribing, and a shared
 * exit hook flushes every registered handler before the desktop closes.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.Matlab;
import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.util.Combiner;
import com.mathworks.util.Log;
import com.mathworks.util.RequestAggregator;
import com.mathworks.widgets.desk.DTWindowCloser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Indicates that project modifications (including renames) will trigger an automatic project save.
 */
final class AutoSaveHandler
{
    private final SaveRequestListener fListener;
    private final Project fProject;
    private final RequestAggregator<SaveRequest> fSaveRequestor;
    private final SaveFlusher fSaveFlusher;
    /**
     * Volatile so that a value set by destroy is seen by requestSave calls on other threads.
     */
    private volatile boolean fDestroyed;
    /**
     * Shared by all handlers, and registered with the desktop only when MATLAB is available.
     */
    private final static ExitHook sExitHook = new ExitHook();

    static
    {
        if (Matlab.isMatlabAvailable())
        {
            MLDesktop.getInstance().addMatlabThreadCloser(sExitHook);
        }
    }

    AutoSaveHandler(final Project project)
    {
        fProject = project;
        fSaveRequestor = new RequestAggregator<SaveRequest>(new SaveRequestCombiner(), MAX_SAVE_DELAY_MS);
        fSaveRequestor.setName("DeployTool project save requestor");
        fListener = new SaveRequestListener();
        fSaveFlusher = new SaveFlusher();
        sExitHook.addFlusher(fSaveFlusher);
        fProject.addPropertyChangeListener(fListener);
    }

    void waitForIdle()
    {
        new SaveFlusher().run();
    }

    void requestSave()
    {
        // The synthetic "force" event is not named "@file", so it is handled as a plain save and
        // never as a rename.
        requestSave(new SaveRequest(new PropertyChangeEvent(fProject, "force", null, null)));
    }

    void destroy()
    {
        // Set before unsubscribing and flushing, so requests arriving during teardown are refused
        // while those already queued are waited for.
        fDestroyed = true;
        fProject.removePropertyChangeListener(fListener);
        sExitHook.removeFlusher(fSaveFlusher);
        fSaveFlusher.run();
    }

    private void requestSave(final SaveRequest request)
    {
        // After destroy, a request is silently dropped unless ProjectManager.isErrorOnInvalidSave
        // asks for an IllegalStateException.
        if (!fDestroyed)
        {
            fSaveRequestor.request(request);
        }
        else if (ProjectManager.isErrorOnInvalidSave())
        {
            throw new IllegalStateException("Attempting to save when project has been closed");
        }
    }

    private class SaveRequestListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(final PropertyChangeEvent event)
        {
            requestSave(new SaveRequest(event));
        }
    }

    private class SaveRequest implements Runnable
    {
        private final PropertyChangeEvent fEvent;
        private boolean fFailed;

        SaveRequest(final PropertyChangeEvent event)
        {
            fEvent = event;
        }

        private void saveFailed(final IOException e)
        {
            final SaveErrorHandler handler = ProjectManager.getSaveErrorHandler(fProject);
            handler.saveFailed(fProject, e);
            fFailed = true;
        }

        @Override
        public void run()
        {
            try
            {
                try
                {
                    // A false return is reported like an I/O error, through a
                    // FileNotFoundException with no message, so both paths end in saveFailed.
                    fFailed = !ProjectManager.save(fProject);

                    final SaveErrorHandler handler = ProjectManager.getSaveErrorHandler(fProject);
                    if (!fFailed)
                    {
                        if (handler != null)
                        {
                            handler.saveSuccessful(fProject);
                        }
                    }
                    else
                    {
                        saveFailed(new FileNotFoundException());
                    }
                }
                catch (final IOException e)
                {
                    saveFailed(e);
                }
                // The old file is deleted and the recent-project entry moved to the new path only
                // after a rename saves successfully; an old file that cannot be written leaves
                // both untouched.
                if (!fFailed && isRename())
                {
                    final File oldValue = (File) fEvent.getOldValue();
                    if (oldValue.canWrite())
                    {
                        oldValue.delete();
                        ProjectManager.removeRecentProject(oldValue);
                        ProjectManager.addRecentProject((File) fEvent.getNewValue());
                    }
                }
            }
            catch (final Exception x)
            {
                // Any other exception is logged and not rethrown to the aggregator.
                Log.logException(x);
            }
        }

        boolean isFailed()
        {
            return fFailed;
        }

        boolean isRename()
        {
            return fEvent.getPropertyName().equals("@file");
        }
    }

    private class SaveRequestCombiner implements Combiner<SaveRequest, Runnable>
    {
        @Override
        public Runnable combine(final List<SaveRequest> requests)
        {
            return new Runnable()
            {
                @Override
                public void run()
                {
                    // Every request saves the same project, so plain requests fold into one save.
                    // That save runs after the loop only when the last request seen is not a
                    // rename; renames run in order, and a failed one ends the batch. Example:
                    // [change, rename, change] runs the rename, then the last change; [change,
                    // change] runs only the last; a failed rename in [rename, change] runs nothing
                    // more.
                    SaveRequest request = null;
                    boolean combined = false;
                    for (final SaveRequest saveRequest : requests)
                    {
                        request = saveRequest;
                        combined = false;
                        if (request.isRename())
                        {
                            saveRequest.run();
                            combined = true;
                            if (saveRequest.isFailed())
                            {
                                break;
                            }
                        }
                    }

                    if ((request != null) && !combined)
                    {
                        request.run();
                    }
                }
            };
        }
    }

    private class SaveFlusher implements Runnable
    {
        @Override
        public void run()
        {
            fSaveRequestor.waitForPendingRequests();
        }
    }

    /**
     * Ensures saves are allowed to complete if user requests exit.
     */
    private static class ExitHook implements DTWindowCloser
    {
        /**
         * Guarded by this object's monitor, so handlers cannot register or unregister while
         * canClose is flushing.
         */
        private List<Runnable> fFlushers = new ArrayList<Runnable>();

        public synchronized void addFlusher(final Runnable flusher)
        {
            fFlushers.add(flusher);
        }

        public synchronized void removeFlusher(final Runnable flusher)
        {
            fFlushers.remove(flusher);
        }

        @Override
        public synchronized boolean canClose()
        {
            try
            {
                // A throwable is printed and skips the remaining flushers, yet closing is always
                // allowed.
                for (final Runnable flusher : fFlushers)
                {
                    flusher.run();
                }
            }
            catch (final Throwable t)
            {
                t.printStackTrace();
            }
            return true;
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * Passed to the RequestAggregator constructor as its delay in milliseconds.
     */
    private static final int MAX_SAVE_DELAY_MS = 500;
}

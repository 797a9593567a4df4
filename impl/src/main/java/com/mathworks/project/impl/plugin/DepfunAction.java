/*
 * Runs dependency analysis on the union of files from the registered filesets and hands the result
 * to subclasses. run claims a shared static refresh flag; if it was free, doDepfun starts a thread
 * that turns the beep off, cancels this instance's unfinished request, keeps the files that still
 * exist and submits the request the subclass builds. When that request ends, another thread reads
 * the result and either calls updateWithDepfunOutput or shows an error dialog, then clears the
 * flags and restores the beep. A static counter under one lock makes the first of several
 * overlapping analyses save the beep status and the last one restore it, and clearing the refresh
 * flag wakes threads waiting on sDepfunFinishedObject.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.FutureResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmException;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.CustomFileSetAction;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileConsumer;
import com.mathworks.project.impl.FileProvider;
import com.mathworks.project.impl.model.AnalyzableFilesChangedListener;
import com.mathworks.project.impl.model.AnalyzableFileset;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DepfunEventListener;
import com.mathworks.project.impl.util.Matlab;
import com.mathworks.project.impl.util.StringUtils;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;

public abstract class DepfunAction implements CustomFileSetAction, AnalyzableFilesChangedListener, FileProvider {

    /**
     * Shared by all instances and written only through testSetAndGetRefreshInProcess under fLock;
     * volatile so isDepfunRunning can read it without the lock.
     */
    private static volatile boolean sDepfunRefreshIsActive = false;
    /**
     * Monitor that gets notifyAll on the event queue each time the refresh flag is cleared, for
     * code waiting for an analysis to finish.
     */
    public static final Object sDepfunFinishedObject = new Object();

   	/**
   	 * Beep status saved when the active count leaves zero and restored when it returns to zero.
   	 */
   	private static boolean fOriginalStatus;
    private List<DepfunEventListener> fDepfunEventListeners;
    private List<FileConsumer> fFileConsumers;
    private List<AnalyzableFileset> fAnalyzableFilesets;
    /**
     * Number of analyses between shutOffBeepStatusOnStart and restoreBeepStatusOnEnd, counted
     * across all instances and guarded by fLock.
     */
    private static int fNumberActive = 0;
    private static final Object fLock = new Object();
    /**
     * Latest request submitted by this instance, kept so cancel can stop it.
     */
    private FutureResult<Object[]> fResult;
    private boolean fIsRunning;
    private Configuration fConfig;

    static {
        // Start up the dependency analysis functions;
        MatlabFevalRequest<Integer> initFeval = new MatlabFevalRequest<Integer>("matlab.depfun.internal.initCaches", 0, new Object[0]);
        // Submitted at class load with no outputs and without waiting for the result, so cache
        // initialization is requested before any analysis.
        MvmContext.get().getExecutor().submit(initFeval);
    } 

    public DepfunAction(Configuration configuration) {
        fConfig = configuration;
        this.fDepfunEventListeners = new LinkedList<DepfunEventListener>();
        this.fAnalyzableFilesets = new LinkedList<AnalyzableFileset>();
        this.fFileConsumers = new LinkedList<FileConsumer>();
    }

    public void addAnalyzableFileset(AnalyzableFileset list) {
        this.fAnalyzableFilesets.add(list);
        list.addAnalyzableFilesChangedListener(this);
    }

    public void addFileConsumer(FileConsumer fileConsumer) {
        this.fFileConsumers.add(fileConsumer);
    }

    protected Configuration getConfiguration() {
        return this.fConfig;
    }

    public static boolean isDepfunRunning() {
        return sDepfunRefreshIsActive;
    }

    public void addDepfunEventListener(DepfunEventListener depfunEventListener) {
        this.fDepfunEventListeners.add(depfunEventListener);
    }

    /**
     * Returns a copy, so callers can iterate while listeners are added.
     */
    protected List<DepfunEventListener> getDepfunEventListeners() {
        return new LinkedList<DepfunEventListener>(fDepfunEventListeners);
    }

    public String getLabel() {
        return BuiltInResources.getString("depfun.refresh");
    }

    public String getQeName() {
        return "depfun.refresh.link";
    }

    public boolean isVisible(ReadableConfiguration configuration) {
        return true;
    }

    public void addVisibilityListener(ReadableConfiguration configuration, ChangeListener listener) {
    }

    public void run(WritableConfiguration configuration) {
        // Sets the flag and reads its old value in one locked step; if a refresh was already
        // active, nothing is started and the flag stays set.
        if (testSetAndGetRefreshInProcess(true)) {
            return;
        }

        doDepfun();
    }

 	public Collection<File> getAllAnalyzableFiles() {
        // A set merges the filesets, so a file listed in several of them is analyzed once.
        Set<File> files = new HashSet<File>();
    	for (AnalyzableFileset list : this.fAnalyzableFilesets) {
    		files.addAll(list.getAnalyzableFiles());
    	}
    	
    	return files;
    }

    /**
     * Use depfun to extract all dependencies from the files, and then update the view. 
     */
    public void doDepfun() {
    	// The work runs on a new thread so the caller returns at once; doDepfun itself does not
    	// check the refresh flag.
    	new Thread(new Runnable() {

    		public void run() {
    			// Counts this analysis as active first, so each path through depfun has to end in
    			// restoreBeepStatusOnEnd, as the empty-input branch and the finally block do.
    			shutOffBeepStatusOnStart();
    	        // Dispose of the previous attempt;
    	        cancel();

    	        Collection<File> analyzableFiles = getAllAnalyzableFiles();

    	        Set<String> analyzableFilepaths = new HashSet<String>(analyzableFiles.size());
    	        for (File file : analyzableFiles) {
    	            analyzableFilepaths.add(file.getAbsolutePath());
    	        }
    	        depfun(analyzableFilepaths);
    		}
    	}).start();
    }

 	private void shutOffBeepStatusOnStart() {
    	synchronized (fLock) {
 	        // Only the step from zero saves and turns off the beep; e.g. two overlapping starts
 	        // take the count 0 to 1 (save, off) and 1 to 2, and their ends take it 2 to 1 and 1 to
 	        // 0 (restore).
 	        if (fNumberActive == 0) {
 	    		this.fOriginalStatus = Matlab.getAndSetBeepStatus(false);
 	    	}
 	        fNumberActive++;
		}
    }

 	private void restoreBeepStatusOnEnd() throws IllegalStateException {
    	synchronized (fLock) {
			if (fNumberActive > 0) {
				fNumberActive--; 
			} else {
				// Ending with no analysis counted is an error; both callers catch it and print the
				// stack trace, leaving the beep as it is.
				throw new IllegalStateException("There should be at least 1 depfunAction running, but " + fNumberActive + " were running.");
			}
    		if (fNumberActive == 0) {
        		Matlab.setBeepStatus(this.fOriginalStatus);
        	}
		}
    }

	/**
	 * Template method pattern: Provide an opportunity for subclasses to determine whether the GUI is closed
	 * before we update the view, or not.
	 * 
 	 * @return Whether or not the current client has been closed down or not.
 	 */
 	public abstract boolean isGUIClosed();

	/**
	 * @return The client component, used as the parent of error dialogs.
	 */
	public abstract Component getClientInstance();
	
	/**
	 * Record whether a dependency analysis is running. Set back to false when it's finished.
	 */
	public void depfunIsRunning(boolean isRunning) {
		this.fIsRunning = isRunning;
	}
    
    /**
     * Actually perform the analysis of the filenames.
     * 
     * @param analyzableFiles
     */
    private void depfun(Set<String> analyzableFiles) {
        // With nothing to analyze, the subclass gets an empty array at once and the flag and beep
        // are cleaned up here, because no request is made and no finally block follows.
        if (analyzableFiles.isEmpty()) {
            updateWithDepfunOutput(new Object[0]);
            testSetAndGetRefreshInProcess(false);

            // Undo the turning-off of the beep sound
            try {
				restoreBeepStatusOnEnd();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
            return;
        }

        // Check that all the filepaths exist;
        Set<String> preExistingFilepaths = new HashSet<String>();
        // Files deleted since they were listed are dropped; this filter comes after the empty
        // check, so a set whose files have all vanished is still submitted, as an empty array.
        for (String filePath : analyzableFiles) {
            File file = new File(filePath);
            if (file.exists()) {
                preExistingFilepaths.add(filePath);
            }
        }
       
        final String[] fileNames = preExistingFilepaths.toArray(new String[preExistingFilepaths.size()]);
        final StringBuffer depfunOutput = new StringBuffer();
        
        // Marks the refresh active again, which covers direct doDepfun calls that did not go
        // through run.
        testSetAndGetRefreshInProcess(true);
        
        MatlabFevalRequest<Object[]> dependencyRequest = createDependencyRequest(fileNames);

        final FutureFevalResult result = MvmContext.get().getExecutor().submit(dependencyRequest);
        // Stored before the worker starts, so a later doDepfun on this instance can cancel it.
        this.fResult = result;
        MvmSwingWorker<Object[]> worker = new MvmSwingWorker<Object[]>(result) {
            private Object[] iAns;

            @Override
            protected void done() {
            	// The outcome is handled on a new thread, so result.get, the subclass update and
            	// the cleanup run off the thread that calls done.
            	Thread newThread = new Thread() {

            		@Override
            		public void run() {
                        try {
                            // A cancelled request produces no update, but the finally block still
                            // runs its cleanup of the flags and the beep.
                            if (!result.isCancelled()) {
                                iAns = (Object[]) result.get();
                                updateWithDepfunOutput(iAns);
                            }
                        } catch (MvmExecutionException err) {
                            MvmException cause = err.getMvmCause();
                            
                            StackTraceElement[] stackTraceElements = cause.getStackTrace();
                            depfunOutput.append(cause.getLocalizedMessage());
                            for (StackTraceElement stackTraceElement : stackTraceElements) {
                                final String errorLinkString = "\nError in "
                                                + "<a href=\"matlab: opentoline('" + stackTraceElement.getFileName() + "',"
                                                + stackTraceElement.getLineNumber()
                                                + ",0)\">"
                                                + (stackTraceElement.getClassName().isEmpty() ? ""
                                                                : stackTraceElement.getClassName() + ">")
                                                + stackTraceElement.getMethodName() + " at " + stackTraceElement.getLineNumber()
                                                + "</a>";
                                depfunOutput.append(errorLinkString);
                            }

                            // Only the message, not the stack links, goes to the dialog.
                            showError(cause.getLocalizedMessage());
                        } catch (InterruptedException err) {
                            depfunOutput.append(MessageFormat.format(BuiltInResources.getString("depfun.error"), err.getLocalizedMessage()));
                            showError(err.getLocalizedMessage());
                        } catch (CancellationException err) {
                            // Okay.
                        } finally {
                            // The count still includes this analysis here, because
                            // restoreBeepStatusOnEnd runs later in this block, so 1 means no other
                            // analysis is active.
                            synchronized (fLock) {
                                // Only the last analysis still counted as active clears the shared flag.
                                if (fNumberActive == 1) {
                                    testSetAndGetRefreshInProcess(false);
                                }
                            }
                            depfunIsRunning(false);
                            
                            // Undo the turning-off of the beep sound
                            try {
								restoreBeepStatusOnEnd();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
                        }
                    }

                    private void showError(final String localizedMessage) {
                    	// The message goes through StringUtils with the client component and a 0.5
                    	// ratio before the dialog is queued with MJUtilities.invokeLater, with the
                    	// client component as its parent.
                    	final String message = StringUtils.addWordWrappingWithNewLinesByRatio(localizedMessage, getClientInstance(), 0.5f);
                        MJUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MJOptionPane.showMessageDialog(getClientInstance(),
                                        MessageFormat.format(BuiltInResources.getString("depfun.error"), message),
                                        BuiltInResources.getString("error.action.title"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });

            		}
            	};
            	newThread.start();
            }
        };
        
        // Set before the worker starts, so the finally block's reset to false always comes after
        // it.
        depfunIsRunning(true);
        worker.runWhenReady();
    }

    /**
     * Cancel any ongoing depfun computation;
     */
    public void cancel() {
        // Only this instance's latest request is cancelled, and only while it is not done; true is
        // passed to allow interruption, and the cancelled state makes the completion thread skip
        // the update.
        if (this.fResult != null && !this.fResult.isDone()) {
            this.fResult.cancel(true);
        }
    }

    /**
     * Define the action that should be taken when the depfun computation is complete.
     * @param dependencies - The output of the depfun computation
     */
    protected abstract void updateWithDepfunOutput(Object[] dependencies);

    /**
     * Make sure that the depfun computation is set up correctly
     * 
     * @param fileNames - the file paths to need to be analyzed.
     * @return A request for the dependency analysis.
     */
    protected abstract MatlabFevalRequest<Object[]> createDependencyRequest(String fileNames[]);

    /**
     * Get whether a MATLAB return is null/empty.
     * MATLAB returns [] when functions return nothing, which arrives as a double[0].
     * @param output
     * @return True if output is a double[] of length 0.  False otherwise.
     */
    protected static boolean isMatlabNull(Object output) {
        return (output instanceof double[]) && (((double[])output).length == 0);
    }
    
    public void dispose() {
      	// Clears the shared flag and wakes waiters; it does not cancel a running request.
      	testSetAndGetRefreshInProcess(false);
    }
    
    /**
     * Swaps the shared flag under fLock and returns the previous value, so a caller can claim the
     * flag and learn whether it was already set in one step.
     */
    private boolean testSetAndGetRefreshInProcess(boolean flag) {
    	boolean old;
    	synchronized (fLock) {
    		old = sDepfunRefreshIsActive;
    		sDepfunRefreshIsActive = flag;
    	}
    	
    	// Every clear, even of a flag that was already false, posts a notifyAll on
    	// sDepfunFinishedObject through MJUtilities.invokeLater so threads waiting on that monitor
    	// wake.
    	if (!flag) {
            MJUtilities.invokeLater(new Runnable() {
                public void run() {
                	synchronized(sDepfunFinishedObject) {
                		sDepfunFinishedObject.notifyAll();
                	}
                }
            });
    	}
    
    	return old;
    }

	public void provideFilesToConsumers(Collection<File> analyzableFiles) {
		// Hands the same collection to each consumer, in registration order.
		for (FileConsumer consumer : this.fFileConsumers) {
			consumer.consumeFiles(analyzableFiles);
		}
	}
}

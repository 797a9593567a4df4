/*
 * Stand-in for the host program's engine interface (com.mathworks.mvm.exec): the executor of engine
 * requests. Requests run one after another on the engine thread, each through GNU Octave (see
 * OctaveRunner); the futures answer the outputs or the failure.
 */
package com.mathworks.mvm.exec;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MatlabExecutor {
    private static final MatlabExecutor sInstance = new MatlabExecutor();
    private static volatile Thread sEngineThread;
    private final ExecutorService fEngine = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Engine");
            thread.setDaemon(true);
            sEngineThread = thread;
            return thread;
        }
    });

    private MatlabExecutor() {
    }

    public static MatlabExecutor getInstance() {
        return sInstance;
    }

    public <T> FutureFevalResult<T> submit(final MatlabFevalRequest<T> request) {
        return new FevalResult<T>(fEngine.submit(new Callable<Object>() {
            public Object call() throws Exception {
                return OctaveRunner.feval(request.fFunction, request.fArgs, request.fNargout, request.fOut, request.fErr, false);
            }
        }));
    }

    public FutureEvalResult submit(final MatlabEvalRequest request) {
        return new EvalResult(fEngine.submit(new Callable<Object>() {
            public Object call() throws Exception {
                OctaveRunner.eval(request.fCode, request.fOut, request.fErr);
                return null;
            }
        }));
    }

    /**
     * Queues the runnable on the engine thread.
     */
    public void execute(Runnable runnable) {
        fEngine.execute(runnable);
    }

    /**
     * Runs the task on the engine thread and waits for it; on the engine thread itself it runs at
     * once. The task's own exception is thrown.
     */
    public <T> T call(Callable<T> task) throws Exception {
        if (Thread.currentThread() == sEngineThread) {
            return task.call();
        }
        try {
            return fEngine.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static MvmExecutionException toMvmException(ExecutionException e) {
        if (e.getCause() instanceof MvmExecutionException) {
            return (MvmExecutionException) e.getCause();
        }
        return new MvmExecutionException(new MvmException(String.valueOf(e.getCause())));
    }

    private static class Result<T> implements FutureResult<T> {
        private final Future<Object> fFuture;

        Result(Future<Object> future) {
            fFuture = future;
        }

        @SuppressWarnings("unchecked")
        public T get() throws InterruptedException, MvmExecutionException {
            try {
                return (T) fFuture.get();
            } catch (ExecutionException e) {
                throw toMvmException(e);
            }
        }

        @SuppressWarnings("unchecked")
        public T get(long timeout, TimeUnit unit) throws InterruptedException, MvmExecutionException, TimeoutException {
            try {
                return (T) fFuture.get(timeout, unit);
            } catch (ExecutionException e) {
                throw toMvmException(e);
            }
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return fFuture.cancel(mayInterruptIfRunning);
        }

        public boolean isCancelled() {
            return fFuture.isCancelled();
        }

        public boolean isDone() {
            return fFuture.isDone();
        }
    }

    private static final class FevalResult<T> extends Result<T> implements FutureFevalResult<T> {
        FevalResult(Future<Object> future) {
            super(future);
        }
    }

    private static final class EvalResult extends Result<Object> implements FutureEvalResult {
        EvalResult(Future<Object> future) {
            super(future);
        }
    }
}

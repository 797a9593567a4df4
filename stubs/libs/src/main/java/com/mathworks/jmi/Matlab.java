/*
 * Stand-in for the host program's engine bridge (com.mathworks.jmi). The engine is GNU Octave (see
 * com.mathworks.mvm.exec.OctaveRunner); requests run one after another on the engine thread.
 * Answers: nothing for no output, the value for one output, an Object[] for several; numbers and
 * logical values arrive as double[], text as String, a cell of texts as String[], another cell as
 * Object[]. Completion observers are called on a worker thread, status 0 for success and 1 for a
 * failure (value null). Console output is this program's standard output and error.
 */
package com.mathworks.jmi;

import com.mathworks.mvm.exec.MatlabExecutor;
import com.mathworks.mvm.exec.OctaveRunner;
import com.mathworks.util.Log;

import java.io.File;
import java.io.PrintStream;
import java.io.Writer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Matlab {
    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Engine callback");
            thread.setDaemon(true);
            return thread;
        }
    });

    public Matlab() {
    }

    public static boolean isMatlabAvailable() {
        return OctaveRunner.isAvailable();
    }

    /**
     * The host root: the folder named by the system property matlab.root, else the working folder.
     */
    public static String matlabRoot() {
        return new File(System.getProperty("matlab.root", System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static int getExecutionStatus(int status) {
        return status;
    }

    public static Object mtFeval(String function, Object[] args, int nargout) throws Exception {
        return call(function, args, nargout, null, null);
    }

    public static Object mtFevalConsoleOutput(String function, Object[] args, int nargout) throws Exception {
        return call(function, args, nargout, console(System.out), console(System.err));
    }

    /**
     * Runs the runnable on the engine thread once the requests before it have run.
     */
    public static void whenMatlabReady(Runnable runnable) {
        MatlabExecutor.getInstance().execute(runnable);
    }

    /**
     * Stops the evaluation that is running; it fails.
     */
    public void interrupt() {
        OctaveRunner.interrupt();
    }

    public void evalNoOutput(String code) {
        submit(code, null, null);
    }

    public void evalConsoleOutput(String code) {
        submit(code, console(System.out), console(System.err));
    }

    public void fevalConsoleOutput(String function, Object[] args) {
        fevalConsoleOutput(function, args, 0, null);
    }

    public void fevalConsoleOutput(String function, Object[] args, int nargout, CompletionObserver observer) {
        submit(function, args, nargout, console(System.out), console(System.err), observer);
    }

    public void feval(String function, Object[] args, CompletionObserver observer) {
        submit(function, args, 1, null, null, observer);
    }

    private static Object call(final String function, final Object[] args, final int nargout, final Writer out, final Writer err)
            throws Exception {
        return MatlabExecutor.getInstance().call(new Callable<Object>() {
            public Object call() throws Exception {
                return OctaveRunner.feval(function, args, nargout, out, err, true);
            }
        });
    }

    private static void submit(final String code, final Writer out, final Writer err) {
        MatlabExecutor.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    OctaveRunner.eval(code, out, err);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        });
    }

    private static void submit(final String function, final Object[] args, final int nargout, final Writer out, final Writer err,
                               final CompletionObserver observer) {
        MatlabExecutor.getInstance().execute(new Runnable() {
            public void run() {
                int status = 0;
                Object value = null;
                try {
                    value = OctaveRunner.feval(function, args, nargout, out, err, true);
                } catch (Exception e) {
                    status = 1;
                    if (err != null) {
                        System.err.println(e.getMessage());
                    }
                }
                if (observer != null) {
                    final int finalStatus = status;
                    final Object finalValue = value;
                    sWorkers.execute(new Runnable() {
                        public void run() {
                            try {
                                observer.completed(finalStatus, finalValue);
                            } catch (RuntimeException e) {
                                Log.logException(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A writer that prints each line written to it on the stream.
     */
    private static Writer console(final PrintStream stream) {
        return new Writer() {
            public void write(char[] chars, int offset, int length) {
                stream.println(new String(chars, offset, length));
            }

            public void flush() {
                stream.flush();
            }

            public void close() {
            }
        };
    }
}

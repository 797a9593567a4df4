/*
 * Stand-in for the host program's engine bridge (com.mathworks.jmi): work for the engine thread whose
 * result is handed to the event dispatch thread. Started on the event dispatch thread, both parts run
 * there at once, one after the other.
 */
package com.mathworks.jmi;

import com.mathworks.mvm.exec.MatlabExecutor;
import com.mathworks.util.Log;

import javax.swing.SwingUtilities;

public abstract class MatlabWorker<T> {
    public abstract T runOnMatlabThread() throws Exception;

    public void runOnAWTEventDispatchThread(T result) {
    }

    public void start() {
        if (SwingUtilities.isEventDispatchThread()) {
            runOnAWTEventDispatchThread(runSafely());
        } else {
            MatlabExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    final T result = runSafely();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            runOnAWTEventDispatchThread(result);
                        }
                    });
                }
            });
        }
    }

    private T runSafely() {
        try {
            return runOnMatlabThread();
        } catch (Exception e) {
            Log.logException(e);
            return null;
        }
    }

    /**
     * Calls the function in the engine and waits for its answer (see Matlab for the answer's form).
     */
    public Object feval(String function, Object[] args, int nargout) throws Exception {
        return Matlab.mtFeval(function, args, nargout);
    }
}

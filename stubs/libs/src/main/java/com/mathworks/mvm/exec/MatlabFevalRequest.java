/*
 * Stand-in for the host program's engine interface (com.mathworks.mvm.exec): a call of a host
 * function with arguments, asking for nargout outputs; its printed output goes to the writers.
 */
package com.mathworks.mvm.exec;

import java.io.Writer;

public class MatlabFevalRequest<T> {
    final String fFunction;
    final int fNargout;
    final Writer fOut;
    final Writer fErr;
    final Object[] fArgs;

    public MatlabFevalRequest(String function, int nargout, Object... args) {
        this(function, nargout, null, null, args);
    }

    public MatlabFevalRequest(String function, int nargout, Writer out, Writer err, Object... args) {
        fFunction = function;
        fNargout = nargout;
        fOut = out;
        fErr = err;
        fArgs = args != null ? args : new Object[0];
    }
}

/* Stand-in for the host program's engine interface (com.mathworks.mvm.exec): an evaluation of host code; its printed output goes to the writers. */
package com.mathworks.mvm.exec;

import java.io.Writer;

public class MatlabEvalRequest {
    final String fCode;
    final Writer fOut;
    final Writer fErr;

    public MatlabEvalRequest(String code, Writer out) {
        this(code, out, out);
    }

    public MatlabEvalRequest(String code, Writer out, Writer err) {
        fCode = code;
        fOut = out;
        fErr = err;
    }
}

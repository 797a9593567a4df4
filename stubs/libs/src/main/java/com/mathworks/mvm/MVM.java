/* Stand-in for the host program's engine interface (com.mathworks.mvm): the engine session. */
package com.mathworks.mvm;

import com.mathworks.mvm.exec.FutureEvalResult;
import com.mathworks.mvm.exec.MatlabExecutor;

import java.io.Writer;

public interface MVM {
    MatlabExecutor getExecutor();

    FutureEvalResult eval(String code, Writer out, Writer err);
}

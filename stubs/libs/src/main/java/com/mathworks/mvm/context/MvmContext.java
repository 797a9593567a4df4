/* Stand-in for the host program's engine interface (com.mathworks.mvm.context): the engine session of this program. */
package com.mathworks.mvm.context;

import com.mathworks.mvm.MVM;
import com.mathworks.mvm.exec.FutureEvalResult;
import com.mathworks.mvm.exec.MatlabEvalRequest;
import com.mathworks.mvm.exec.MatlabExecutor;

import java.io.Writer;

public final class MvmContext {
    private static final MVM sMvm = new MVM() {
        public MatlabExecutor getExecutor() {
            return MatlabExecutor.getInstance();
        }

        public FutureEvalResult eval(String code, Writer out, Writer err) {
            return MatlabExecutor.getInstance().submit(new MatlabEvalRequest(code, out, err));
        }
    };

    private MvmContext() {
    }

    public static MVM get() {
        return sMvm;
    }
}

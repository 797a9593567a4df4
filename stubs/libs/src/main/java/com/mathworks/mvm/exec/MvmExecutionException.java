/* Stand-in for the host program's engine interface (com.mathworks.mvm.exec): a request that failed in the engine. */
package com.mathworks.mvm.exec;

import java.util.concurrent.ExecutionException;

public class MvmExecutionException extends ExecutionException {
    public MvmExecutionException(MvmException cause) {
        super(cause.getMessage(), cause);
    }

    public MvmException getMvmCause() {
        return (MvmException) getCause();
    }
}

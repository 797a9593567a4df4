/* Stand-in for the host program's engine interface (com.mathworks.mvm.exec): the pending answer of an engine request. */
package com.mathworks.mvm.exec;

import java.util.concurrent.Future;

public interface FutureResult<T> extends Future<T> {
    T get() throws InterruptedException, MvmExecutionException;
}

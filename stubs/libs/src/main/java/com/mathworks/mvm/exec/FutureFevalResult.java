/* Stand-in for the host program's engine interface (com.mathworks.mvm.exec): the pending answer of a function call. */
package com.mathworks.mvm.exec;

public interface FutureFevalResult<T> extends FutureResult<T> {
}

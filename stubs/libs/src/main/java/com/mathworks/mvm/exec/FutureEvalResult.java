/* Stand-in for the host program's engine interface (com.mathworks.mvm.exec): the pending end of a code evaluation. */
package com.mathworks.mvm.exec;

public interface FutureEvalResult extends FutureResult<Object> {
}

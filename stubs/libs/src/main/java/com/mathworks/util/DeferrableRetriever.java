/* Stand-in for the maker's utility library (com.mathworks.util): retrieves a value for a callback, possibly later. */
package com.mathworks.util;

public interface DeferrableRetriever<T> {
    void run(ParameterRunnable<T> callback, Runnable deferredCallback);
}

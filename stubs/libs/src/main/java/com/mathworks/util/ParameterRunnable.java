/* Stand-in for the maker's utility library (com.mathworks.util): a runnable that takes one argument. */
package com.mathworks.util;

public interface ParameterRunnable<T> {
    void run(T value);
}

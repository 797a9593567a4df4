/* Stand-in for the maker's utility library (com.mathworks.util): a runnable that answers a value. */
package com.mathworks.util;

public interface ReturnRunnable<T> {
    T run();
}

/* Stand-in for the maker's utility library (com.mathworks.util): a sink for results that arrive one at a time. */
package com.mathworks.util;

public interface AsyncReceiver<T> {
    /**
     * Takes one result; answers whether more results are welcome.
     */
    boolean receive(T item);

    void finished();
}

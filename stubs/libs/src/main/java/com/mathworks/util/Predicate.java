/* Stand-in for the maker's utility library (com.mathworks.util): a test on one value. */
package com.mathworks.util;

public interface Predicate<T> {
    boolean accept(T value);
}

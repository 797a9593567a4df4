/* Stand-in for the maker's utility library (com.mathworks.util): turns a batch of items into one result. */
package com.mathworks.util;

import java.util.List;

public interface Combiner<T, R> {
    R combine(List<T> items);
}

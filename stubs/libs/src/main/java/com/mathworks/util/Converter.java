/* Stand-in for the maker's utility library (com.mathworks.util): converts one value into another. */
package com.mathworks.util;

public interface Converter<F, T> {
    T convert(F from);
}

/* Stand-in for the maker's utility library (com.mathworks.util): two values, equal by value. */
package com.mathworks.util;

import java.util.Objects;

public class Pair<A, B> {
    private final A fFirst;
    private final B fSecond;

    public Pair(A first, B second) {
        fFirst = first;
        fSecond = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(fFirst, ((Pair<?, ?>) o).fFirst) && Objects.equals(fSecond, ((Pair<?, ?>) o).fSecond);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fFirst, fSecond);
    }
}

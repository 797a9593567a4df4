/* Stand-in for the maker's utility library (com.mathworks.util): a thread-safe pool of objects made on demand. */
package com.mathworks.util;

import java.util.ArrayDeque;

public class ObjectPool<T> {
    private final ReturnRunnable<T> fFactory;
    private final int fMax;
    private final ArrayDeque<T> fFree = new ArrayDeque<T>();

    public ObjectPool(ReturnRunnable<T> factory) {
        this(factory, Integer.MAX_VALUE);
    }

    public ObjectPool(ReturnRunnable<T> factory, int max) {
        fFactory = factory;
        fMax = max;
    }

    public T acquire() {
        synchronized (fFree) {
            if (!fFree.isEmpty()) {
                return fFree.pop();
            }
        }
        return fFactory.run();
    }

    /**
     * Keeps the object for reuse unless the pool already holds its maximum.
     */
    public void release(T object) {
        synchronized (fFree) {
            if (fFree.size() < fMax) {
                fFree.push(object);
            }
        }
    }
}

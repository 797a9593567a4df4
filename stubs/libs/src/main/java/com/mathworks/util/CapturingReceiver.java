/* Stand-in for the maker's utility library (com.mathworks.util): a receiver that keeps everything it receives. */
package com.mathworks.util;

import java.util.ArrayList;
import java.util.List;

public class CapturingReceiver<T> implements AsyncReceiver<T> {
    private final List<T> fData = new ArrayList<T>();

    public boolean receive(T item) {
        synchronized (fData) {
            fData.add(item);
        }
        return true;
    }

    public void finished() {
    }

    public List<T> getCapturedData() {
        synchronized (fData) {
            return new ArrayList<T>(fData);
        }
    }
}

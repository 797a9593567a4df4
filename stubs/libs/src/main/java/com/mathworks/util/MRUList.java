/* Stand-in for the maker's utility library (com.mathworks.util): a most-recently-used list, most recent first. */
package com.mathworks.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class MRUList<E> implements Iterable<E> {
    private final int fMax;
    private final LinkedList<E> fList = new LinkedList<E>();

    public MRUList(int max) {
        fMax = max;
    }

    public void clear() {
        fList.clear();
    }

    /**
     * Puts the element first, dropping an equal one further down and the oldest beyond the maximum.
     */
    public void add(E element) {
        fList.remove(element);
        fList.addFirst(element);
        while (fList.size() > fMax) {
            fList.removeLast();
        }
    }

    public void remove(Object element) {
        fList.remove(element);
    }

    public int size() {
        return fList.size();
    }

    public Iterator<E> iterator() {
        return new ArrayList<E>(fList).iterator();
    }
}

/*
 * Stand-in for the maker's library: one batch of changed rows of a grouping table, each element wrapping
 * the row's data.
 */
package com.mathworks.widgets.grouptable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GroupingTableTransaction<T> implements Iterable<GroupingTableTransaction.Element<T>> {

    private final List<Element<T>> fElements = new ArrayList<Element<T>>();

    /** A batch holding one element for each item, in order. */
    public GroupingTableTransaction(Collection<? extends T> data) {
        for (T item : data) {
            fElements.add(new Element<T>(item));
        }
    }

    public Iterator<Element<T>> iterator() {
        return fElements.iterator();
    }

    public static class Element<T> {
        private final T fData;

        public Element(T data) {
            fData = data;
        }

        public T getData() {
            return fData;
        }
    }
}

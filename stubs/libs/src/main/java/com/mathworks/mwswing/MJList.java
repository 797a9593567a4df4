/*
 * Stand-in for the maker's library: a plain JList (used raw by its callers).
 */
package com.mathworks.mwswing;

import javax.swing.JList;
import javax.swing.ListModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MJList extends JList {

    public MJList() {
    }

    public MJList(ListModel model) {
        super(model);
    }

    public MJList(Object[] items) {
        super(items);
    }
}

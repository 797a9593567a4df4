/*
 * Stand-in for the maker's library: told when the children of an expandable row of a grouping table
 * change.
 */
package com.mathworks.widgets.grouptable;

public interface ExpansionChangeListener<T> {

    /** The children in the transaction were added or changed. */
    void childrenChanged(GroupingTableTransaction<T> transaction);
}

/*
 * Stand-in for the commercial JIDE grid library (not served; jide-oss has no com.jidesoft.grid): what a
 * HierarchicalTable asks its table model about each row's child.
 */
package com.jidesoft.grid;

public interface HierarchicalTableModel {

    /**
     * Whether the row has a child to show.
     */
    boolean hasChild(int row);

    /**
     * Whether the row shows the expand toggle.
     */
    boolean isHierarchical(int row);

    /**
     * The value handed to the component factory for the row's child.
     */
    Object getChildValueAt(int row);

    boolean isExpandable(int row);
}

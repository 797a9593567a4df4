/*
 * Stand-in for the commercial JIDE grid library (not served; jide-oss has no com.jidesoft.grid): makes
 * the component shown under an expanded row of a HierarchicalTable, and disposes of it on collapse.
 */
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {

    /**
     * The child component of the row, or null for none.
     */
    Component createChildComponent(HierarchicalTable table, Object value, int row);

    /**
     * Called when the row collapses, also with a null component.
     */
    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}

/*
 * Stand-in for the maker's library: the toolstrip (ribbon) interface. A model of tabs, one current tab,
 * a Swing component to embed, and attributes.
 */
package com.mathworks.toolstrip;

import java.util.List;

import javax.swing.JComponent;

public interface Toolstrip {

    /** Boolean attribute: whether the user can collapse the tab content by double-clicking the current tab. */
    String COLLAPSABLE = "COLLAPSABLE";

    JComponent getComponent();

    /** The tabs in display order; adding a tab updates the component. */
    List<ToolstripTab> getModel();

    void setCurrentTab(String tabName);

    void setAttribute(String key, Object value);
}

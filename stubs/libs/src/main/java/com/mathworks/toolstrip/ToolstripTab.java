/*
 * Stand-in for the maker's library: a toolstrip tab, a named and titled row of sections.
 */
package com.mathworks.toolstrip;

import java.util.List;

import javax.swing.JComponent;

public interface ToolstripTab {

    /** String attribute: the mnemonic letter of the tab's button. */
    String MNEMONIC = "MNEMONIC";

    String getName();

    String getTitle();

    /** The sections in display order; adding a section updates the component. */
    List<ToolstripSection> getModel();

    /** The row of sections, each with its title below it. */
    JComponent getComponent();

    Object getAttribute(String key);
}

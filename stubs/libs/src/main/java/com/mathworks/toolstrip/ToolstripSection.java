/*
 * Stand-in for the maker's library: a titled group of components inside a toolstrip tab.
 */
package com.mathworks.toolstrip;

import javax.swing.JComponent;

public interface ToolstripSection {

    String getTitle();

    /** The section's content, without its title. */
    JComponent getComponent();
}

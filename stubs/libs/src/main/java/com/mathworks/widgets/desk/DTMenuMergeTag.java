/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): where a client's menu or menu item goes when the desktop merges menus. */
package com.mathworks.widgets.desk;

import javax.swing.Action;
import javax.swing.JComponent;

public enum DTMenuMergeTag {
    HELP,
    NEW;

    /**
     * Tags a menu component (client property) or an action (action value), keyed by this class.
     */
    public void setTag(Object item) {
        if (item instanceof JComponent) {
            ((JComponent) item).putClientProperty(DTMenuMergeTag.class, this);
        } else if (item instanceof Action) {
            ((Action) item).putValue(DTMenuMergeTag.class.getName(), this);
        }
    }
}

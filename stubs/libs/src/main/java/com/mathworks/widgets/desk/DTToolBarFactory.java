/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): builds toolbars from a tool set and a layout. */
package com.mathworks.widgets.desk;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public final class DTToolBarFactory {
    private DTToolBarFactory() {
    }

    public static JToolBar createToolBar(DTToolBarInfo info, DTToolBarConfiguration configuration, JComponent client) {
        JToolBar toolBar = new JToolBar(info.getLabel());
        toolBar.setFloatable(false);
        fill(toolBar, info.getToolSet(), configuration);
        return toolBar;
    }

    public static void udpateToolBar(JToolBar toolBar, DTToolSet toolSet, DTToolBarConfiguration configuration, Object client) {
        toolBar.removeAll();
        fill(toolBar, toolSet, configuration);
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * The saved layout without the keys the tool set no longer has.
     */
    public static DTToolBarConfiguration reconcile(DTToolSet toolSet, DTToolBarConfiguration saved, DTToolBarConfiguration defaults) {
        List<String> keys = new ArrayList<String>();
        for (String key : saved.getKeys()) {
            if (toolSet.getItem(key) != null) {
                keys.add(key);
            }
        }
        return keys.size() == saved.getKeys().size() ? saved : new DTToolBarConfiguration(keys);
    }

    /**
     * A button for each action, the component itself for the others, in the layout's order.
     */
    private static void fill(JToolBar toolBar, DTToolSet toolSet, DTToolBarConfiguration configuration) {
        for (String key : configuration.getKeys()) {
            DTToolSet.Item item = toolSet.getItem(key);
            if (item == null) {
                continue;
            }
            if (item.fAction != null) {
                JButton button = new JButton(item.fAction);
                button.setFocusable(false);
                boolean iconOnly = !toolSet.includeLabelOnBar(key) && item.fAction.getValue(Action.SMALL_ICON) != null;
                button.setHideActionText(iconOnly);
                if (iconOnly && button.getToolTipText() == null) {
                    button.setToolTipText(item.fLabel);
                }
                toolBar.add(button);
            } else if (item.fComponent != null) {
                toolBar.add(item.fComponent);
            }
        }
    }
}

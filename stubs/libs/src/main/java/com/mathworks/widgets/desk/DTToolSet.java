/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): the items a toolbar may show, by key, in the order added. */
package com.mathworks.widgets.desk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class DTToolSet {
    private final Map<String, Item> fItems = new LinkedHashMap<String, Item>();

    public DTToolSet() {
    }

    /**
     * Whether the item's button shows its label beside its icon.
     */
    public boolean includeLabelOnBar(String key) {
        return true;
    }

    public void add(String key, String label, JComponent component, Icon icon) {
        fItems.put(key, new Item(label, component, icon, null));
    }

    public void add(String key, Action action) {
        fItems.put(key, new Item((String) action.getValue(Action.NAME), null, (Icon) action.getValue(Action.SMALL_ICON), action));
    }

    List<String> getKeys() {
        return new ArrayList<String>(fItems.keySet());
    }

    Item getItem(String key) {
        return fItems.get(key);
    }

    static final class Item {
        final String fLabel;
        final JComponent fComponent;
        final Icon fIcon;
        final Action fAction;

        Item(String label, JComponent component, Icon icon, Action action) {
            fLabel = label;
            fComponent = component;
            fIcon = icon;
            fAction = action;
        }
    }
}

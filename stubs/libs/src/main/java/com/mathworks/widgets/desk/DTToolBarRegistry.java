/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): the customisable toolbars, by key. */
package com.mathworks.widgets.desk;

import java.util.HashMap;
import java.util.Map;

public class DTToolBarRegistry {
    private final Map<String, Registrant> fRegistrants = new HashMap<String, Registrant>();

    public synchronized void register(String key, Registrant registrant) {
        fRegistrants.put(key, registrant);
    }

    public synchronized void unregister(String key) {
        fRegistrants.remove(key);
    }

    synchronized Registrant get(String key) {
        return fRegistrants.get(key);
    }

    /**
     * The owner of a customisable toolbar.
     */
    public interface Registrant {
        String getToolBarLabel(String key);

        DTToolBarInfo getToolBarInfo(String key);

        DTToolBarConfiguration getToolBarConfiguration(String key);

        void updateToolBars(String key, DTToolBarConfiguration configuration);
    }
}

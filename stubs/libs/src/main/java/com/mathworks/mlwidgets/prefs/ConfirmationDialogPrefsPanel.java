/* Stand-in for the host program's preference panels (com.mathworks.mlwidgets.prefs): the panel of confirmation dialogs the user may turn off. */
package com.mathworks.mlwidgets.prefs;

public class ConfirmationDialogPrefsPanel {
    /**
     * One confirmation dialog: what it asks, its preference key, its title and whether it is shown
     * by default.
     */
    public static class DialogItem {
        private final String fDescription;
        private final String fPrefKey;
        private final String fTitle;
        private final boolean fDefault;

        public DialogItem(String description, String prefKey, String title, boolean defaultValue) {
            fDescription = description;
            fPrefKey = prefKey;
            fTitle = title;
            fDefault = defaultValue;
        }
    }
}

/*
 * Stand-in for the host program's preferences dialog (com.mathworks.mlservices). The stand-in host
 * has no preference panels: asking for one shows a small window naming the panel.
 */
package com.mathworks.mlservices;

public final class MLPrefsDialogServices {
    private MLPrefsDialogServices() {
    }

    public static void showPrefsDialog(String panelName) {
        MLHelpServices.showTopic(null, "Preferences", "<html>Preferences panel <b>" + panelName + "</b></html>");
    }
}

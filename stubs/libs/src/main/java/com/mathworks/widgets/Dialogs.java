/*
 * Stand-in for the maker's library: dialogs that the user may turn off. The preference under the given
 * key says whether the dialog is still shown (a boolean, defaulting to the given value).
 */
package com.mathworks.widgets;

import com.mathworks.services.Prefs;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows a confirm dialog with a "Do not show this message again" check box, unless the user turned
     * it off before; then returns defaultAnswer at once. Ticking the box turns the dialog off only when
     * the answer given is defaultAnswer, since that is what later calls return.
     */
    public static int showOptionalConfirmDialog(Component parent, String message, String title, int optionType,
                                                int messageType, String prefKey, int defaultAnswer,
                                                boolean showByDefault) {
        if (!Prefs.getBooleanPref(prefKey, showByDefault)) {
            return defaultAnswer;
        }
        final JCheckBox doNotShow = new JCheckBox("Do not show this message again");
        doNotShow.setName("dialogs.donotshowagain");
        final int answer = JOptionPane.showConfirmDialog(parent, new Object[] {message, doNotShow}, title,
                                                         optionType, messageType);
        if (doNotShow.isSelected() && answer == defaultAnswer) {
            Prefs.setBooleanPref(prefKey, false);
        }
        return answer;
    }
}

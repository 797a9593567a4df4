/*
 * Edits a version string of the form major.minor with two combo boxes separated by a dot label,
 * offering major from 1 to 9 and minor from 0 to 9. setData parses and clamps the string before
 * selecting both boxes. getData joins the two selected integers back into text. Changes on either
 * box are reported through listeners obtained from the base class.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.util.Log;

import java.awt.Component;
import java.awt.FlowLayout;

public class VersionWidget extends AbstractParamWidget<String> {
    private final MJPanel fComponent = new MJPanel(new FlowLayout(FlowLayout.LEFT));
    private final MJComboBox fMinorVersion;
    private final MJComboBox fMajorVersion;

    /**
     * Display ranges for the two parts; setData falls back to a part's minimum when the parsed
     * value lies outside its range.
     */
    private final static int MIN_MAJOR_VERSION = 1;
    private final static int MAX_MAJOR_VERSION = 9;
    private final static int MIN_MINOR_VERSION = 0;
    private final static int MAX_MINOR_VERSION = 9;

    public VersionWidget(String key, String description) {
        fComponent.setOpaque(false);

        fMajorVersion = new MJComboBox();
        fMinorVersion = new MJComboBox();

        // One pass over the union of both ranges, here 0 to 9, fills both boxes with Integer
        // items: major receives 1..9 and minor 0..9.
        final int min = Math.min(MIN_MAJOR_VERSION, MIN_MINOR_VERSION);
        final int max = Math.max(MAX_MINOR_VERSION, MAX_MAJOR_VERSION);
        for (int i = min; i <= max; ++i) {
            if (i >= MIN_MAJOR_VERSION && i <= MAX_MAJOR_VERSION) {
                fMajorVersion.addItem(i);
            }
            if (i >= MIN_MINOR_VERSION && i <= MAX_MINOR_VERSION) {
                fMinorVersion.addItem(i);
            }
        }

        // Each box gets its own listener from the base class, so selecting either part counts as
        // an edit.
        fMinorVersion.addItemListener(createItemListener());
        fMajorVersion.addItemListener(createItemListener());

        fMajorVersion.setName(key + ".major.combo");
        fMinorVersion.setName(key + ".minor.combo");

        fMajorVersion.setOpaque(false);
        fMinorVersion.setOpaque(false);

        final MJLabel pointLabel = new MJLabel(".");
        pointLabel.setName(key + ".pointlabel");
        pointLabel.setOpaque(false);

        fComponent.add(fMajorVersion);
        fComponent.add(pointLabel);
        fComponent.add(fMinorVersion);

        if (description != null) {
            fMajorVersion.setToolTipText(description);
            fMinorVersion.setToolTipText(description);
            pointLabel.setToolTipText(description);
        }
    }

    @Override
    public void setData(String data) {
        // These defaults apply when parsing fails. For "2.5", pos is 1, giving major 2 and minor
        // 5. For "7", pos is -1, so substring throws, the exception is logged and the version
        // stays 1.0. If only the minor part fails, the parsed major is kept.
        int major = 1;
        int minor = 0;
        final int pos = data.indexOf('.');
        try {
            major = Integer.parseInt(data.substring(0, pos));
            minor = Integer.parseInt(data.substring(pos + 1));
        } catch (RuntimeException x) {
            Log.logException(x);
        }

        // Out-of-range parts are logged and reset to their minimum independently, so "12.3" is
        // shown as 1.3.
        if (major < MIN_MAJOR_VERSION || major > MAX_MAJOR_VERSION) {
            Log.logException(new IllegalArgumentException("Version number out of display range: " + data));
            major = MIN_MAJOR_VERSION;
        }
        if (minor < MIN_MINOR_VERSION || minor > MAX_MINOR_VERSION) {
            Log.logException(new IllegalArgumentException("Version number out of display range: " + data));
            minor = MIN_MINOR_VERSION;
        }

        // Selection uses Integer values, matching the items added in the constructor.
        fMajorVersion.setSelectedItem(major);
        fMinorVersion.setSelectedItem(minor);
    }

    @Override
    public String getData() {
        // Concatenates the selected Integer items, so 2 and 5 give "2.5", which setData can parse
        // back.
        return fMajorVersion.getSelectedItem() + "." + fMinorVersion.getSelectedItem();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the combo boxes are toggled; the dot label is left as it is.
        fMajorVersion.setEnabled(enabled);
        fMinorVersion.setEnabled(enabled);
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }
}

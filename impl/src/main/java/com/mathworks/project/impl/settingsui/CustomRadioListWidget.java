package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJRadioButton;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.desktop.DescriptionLabel;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;

/**
 * Customized radio list widget. The custom part is the condition 
 * under which one of the radio button is selected. 
 * The radio buttons are enabled or disabled depending upon 
 * user selection.
 */

public class CustomRadioListWidget extends
        AbstractParamWidget<List<String>> {
    private MJPanel fRadioPanel = new MJPanel();
    private MJRadioButton fNoneButton = new MJRadioButton(BuiltInResources
            .getString("details.nowarning"));
    private MJRadioButton fWarningButton;
    private MJList fList;
    private DefaultListModel fModel;
    private ArrayList<String> fAllPlatforms;
    private Set<String> fSupportedPlatforms;

    public static final String PARAM_PLATFORMS = "param.platforms";

    /**
     * Both radio buttons start disabled. Only enableRadioButtons turns them on, either directly or
     * from changeRadioButtonBehavior with a non-empty set.
     */
    public CustomRadioListWidget(final Param param, final Project project) {
        fNoneButton.setOpaque(false);
        fWarningButton = new MJRadioButton(BuiltInResources
                .getString("details.platformwarning"));
        fWarningButton.setOpaque(false);
        fWarningButton.setEnabled(false);
        fNoneButton.setEnabled(false);
        JComponent description = new DescriptionLabel(param.getName())
                .getComponent();
        // Three rows: the description label, then None, then Warning.
        fRadioPanel.setLayout(new GridLayout(3, 1));
        fRadioPanel.add(description);
        fRadioPanel.add(fNoneButton);
        fRadioPanel.add(fWarningButton);
        fRadioPanel.setBackground(Color.WHITE);
        fRadioPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        fRadioPanel.setToolTipText(BuiltInResources.getString("details.platformwarning"));
        fRadioPanel.setName(param.getKey() + ".panel");
        fModel = new DefaultListModel();
        fList = new MJList(fModel);
        // Add the default list of platforms, then remove from a copy the ones for the
        // selected platforms
        fAllPlatforms = new ArrayList<String>();
        // The full platform list. changeRadioButtonBehavior removes the supported entries
        // from a copy, and whatever remains is named in the warning text.
        fAllPlatforms.add("win64");
        fAllPlatforms.add("win32");
        fAllPlatforms.add("glnxa64");
        fAllPlatforms.add("maci");
        // Selecting the Warning button deselects the None button and vice
        // versa
        fWarningButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The buttons share no ButtonGroup, so each listener keeps the other button
                // opposite by hand. It also writes PARAM_PLATFORMS: the supported platforms when
                // Warning is on, an empty list when None is on.
                if (fWarningButton.isSelected()) {
                    fNoneButton.setSelected(false);
                    // The set is copied into a new list, so the stored parameter does not share
                    // fSupportedPlatforms.
                    project.getConfiguration().setParamAsStringList(
                            PARAM_PLATFORMS,
                            new ArrayList<String>(fSupportedPlatforms));
                } else {
                    fNoneButton.setSelected(true);
                    project.getConfiguration().setParamAsStringList(
                            PARAM_PLATFORMS, new ArrayList<String>());
                }

            }
        });
        // Selecting the None button deselects the Warning button and vice
        // versa
        fNoneButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (fNoneButton.isSelected()) {
                    fWarningButton.setSelected(false);
                    project.getConfiguration().setParamAsStringList(
                            PARAM_PLATFORMS, new ArrayList<String>());
                } else {
                    fWarningButton.setSelected(true);
                    project.getConfiguration().setParamAsStringList(
                            PARAM_PLATFORMS,
                            new ArrayList<String>(fSupportedPlatforms));
                }
            }
        });

    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only the panel's enabled flag changes here. The buttons change only through
        // enableRadioButtons.
        fRadioPanel.setEnabled(enabled);
    }

    public void enableRadioButtons(final boolean enabled) {
        fNoneButton.setEnabled(enabled);
        fWarningButton.setEnabled(enabled);
    }

    /**
     * Modifies the text of Warning button based upon the selected platforms
     * 
     * @param supportedPlatforms
     */
    public void changeRadioButtonBehavior(final Set<String> supportedPlatforms) {
        // Example: supported {win64, glnxa64} leaves win32 and maci, so the text becomes the
        // warning string followed by "( WIN32 MACI )".
        fSupportedPlatforms = supportedPlatforms;
        String unsupportedPlatforms = "( ";
        // An empty set leaves the buttons' enabled state unchanged and selects None with the plain
        // warning text.
        if (!fSupportedPlatforms.isEmpty()) {
            enableRadioButtons(true);
            final List<String> unsupported = new ArrayList<String>(fAllPlatforms);
            for (final String platform : fSupportedPlatforms) {
                if (unsupported.contains(platform)) {
                    unsupported.remove(platform);
                }

            }

            // Change the Warning button text to include the list of unsupported platforms
            for (final String platform : unsupported) {
                // Locale.ENGLISH keeps upper-casing independent of the default locale, for example
                // the Turkish dotted i.
                unsupportedPlatforms += platform.toUpperCase(Locale.ENGLISH)
                        + " ";
            }
            fWarningButton.setText(BuiltInResources
                    .getString("details.platformwarning")
                    + " " + unsupportedPlatforms + ")");

            // setSelected fires no ActionEvent, so PARAM_PLATFORMS is not written here. It changes
            // only on a user click.
            fWarningButton.setSelected(true);
            fNoneButton.setSelected(false);

        } else {
            fWarningButton.setText(BuiltInResources
                    .getString("details.platformwarning"));
            fWarningButton.setSelected(false);
            fNoneButton.setSelected(true);
        }

    }

    @Override
    public void setData(final List<String> data) {
        // Runs on the event dispatch thread. fModel is cleared first, then non-empty data is
        // added to it. Null or empty data shows a fresh empty model in the list, and getData
        // always reads fModel.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                fModel.clear();
                if (data != null && !data.isEmpty()) {
                    for (final String item : data) {
                        fModel.addElement(item);
                    }
                    fList.setModel(fModel);
                    fList.revalidate();
                } else {
                    fList.setModel(new DefaultListModel());
                }
            }

        };
        MJUtilities.runOnEventDispatchThread(run);

    }

    @Override
    public List<String> getData() {
        // Takes a snapshot of fModel. Every element is expected to be a String.
        final Object[] contents = fModel.toArray();
        final List<String> values = new Vector<String>(contents.length);
        for (final Object content : contents) {
            assert (content instanceof String);
            values.add((String) content);
        }
        return values;

    }

    @Override
    public Component getComponent() {
        return fRadioPanel;
    }
}

/*
 * Shows a grid with one row per warning and three mutually exclusive radio buttons per row for
 * off, on and error. Bulk buttons below it set every row to off, on or error, or restore the
 * defaults. The radio buttons are kept in three maps keyed by warning id and are the only store of
 * state: getData reads the selections back into a map, and setData selects the matching buttons. A
 * change listener registered with the base class recomputes which bulk buttons can act, combining
 * the current selections with the widget's enabled flag.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jidesoft.swing.MultilineLabel;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJRadioButton;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.WarningState;
import com.mathworks.project.impl.BuiltInResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * User interface for editing warning states.
 */
public class WarningsWidget extends AbstractParamWidget<Map<String, WarningState>> {

    /**
     * Radio buttons per warning key, one map per state; all three maps share the keys of
     * warningElements.
     */
    private final Map<String, MJRadioButton> fEnableChecks;
    private final Map<String, MJRadioButton> fDisableChecks;
    private final Map<String, MJRadioButton> fErrorChecks;
    /**
     * Copy of the defaults passed in, so later changes to the caller's map do not alter what the
     * default button restores or what counts as default.
     */
    private final Map<String, WarningState> fDefaults;
    private final MJPanel fComponent;
    private final MJButton fDisableAllButton;
    private final MJButton fEnableAllButton;
    private final MJButton fErrorAllButton;
    private final MJButton fDefaultButton;
    /**
     * Remembered so updateButtonStates keeps the bulk buttons disabled while the whole widget is
     * disabled.
     */
    private boolean fWidgetEnabled = true;

    /**
     * Constructor.
     * @param key used for UI automation
     * @param description text shown above the grid
     * @param warningElements title for each row
     * @param defaults default selections
     */
    public WarningsWidget(String key, String description, Map<String, String> warningElements,
                          Map<String, WarningState> defaults) {
        fDefaults = new HashMap<String, WarningState>(defaults);
        fEnableChecks = new HashMap<String, MJRadioButton>();
        fDisableChecks = new HashMap<String, MJRadioButton>();
        fErrorChecks = new HashMap<String, MJRadioButton>();

        fComponent = new MJPanel(new BorderLayout(0, 10));
        fComponent.setOpaque(false);

        // Build the grid
        MJPanel gridPanel = new MJPanel(new GridBagLayout());
        gridPanel.setOpaque(false);
        // One constraints object is reused for every cell. Columns 0 to 2 hold the off, on and
        // error controls, and column 3 holds the title.
        GridBagConstraints gridPanelConstraints = new GridBagConstraints();
        gridPanelConstraints.gridx = 0;
        gridPanelConstraints.gridy = 0;
        gridPanelConstraints.gridwidth = 1;
        gridPanelConstraints.fill = GridBagConstraints.NONE;
        gridPanelConstraints.anchor = GridBagConstraints.CENTER;
        gridPanelConstraints.insets = new Insets(3, 3, 3, 3);

        // Add the headers
        MJLabel disableHeader = new MJLabel(BuiltInResources.getString("build.warning.disable"));
        disableHeader.setName(key + ".header.disable");
        MJLabel enableHeader = new MJLabel(BuiltInResources.getString("build.warning.enable"));
        enableHeader.setName(key + ".header.enable");
        MJLabel errorHeader = new MJLabel(BuiltInResources.getString("build.warning.error")); 
        errorHeader.setName(key + ".header.error");
        MJLabel nameHeader = new MJLabel(BuiltInResources.getString("build.warning.title"));
        nameHeader.setName(key + ".header.name");

        gridPanel.add(disableHeader, gridPanelConstraints);
        gridPanelConstraints.gridx++;
        gridPanel.add(enableHeader, gridPanelConstraints);
        gridPanelConstraints.gridx++;
        gridPanel.add(errorHeader, gridPanelConstraints);
        gridPanelConstraints.gridx++;
        // Only the title column takes extra width (weightx 1, horizontal fill, left anchor), so
        // the radio columns keep their natural size.
        gridPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridPanelConstraints.weightx = 1.0;
        gridPanelConstraints.anchor = GridBagConstraints.WEST;
        gridPanel.add(nameHeader, gridPanelConstraints);

        // Add the rows
        for (Map.Entry<String, String> elem : warningElements.entrySet()) {
            // Each row starts at column 0 and resets weight, fill and anchor, because the title
            // cell of the header or of the previous row changed them.
            gridPanelConstraints.gridy++;
            gridPanelConstraints.gridx = 0;
            gridPanelConstraints.weightx = 0;
            gridPanelConstraints.fill = GridBagConstraints.NONE;
            gridPanelConstraints.anchor = GridBagConstraints.CENTER;
            MJRadioButton disableButton = new MJRadioButton();
            disableButton.setOpaque(false);
            disableButton.setName(key + ".radio.disable." + elem.getKey()); 
            MJRadioButton enableButton = new MJRadioButton();
            enableButton.setName(key + ".radio.enable." + elem.getKey());
            enableButton.setOpaque(false);
            MJRadioButton errorButton = new MJRadioButton();
            errorButton.setName(key + ".radio.error." + elem.getKey()); 
            errorButton.setOpaque(false);
            gridPanel.add(disableButton, gridPanelConstraints);
            gridPanelConstraints.gridx++;
            gridPanel.add(enableButton, gridPanelConstraints);
            gridPanelConstraints.gridx++;
            gridPanel.add(errorButton, gridPanelConstraints);
            gridPanelConstraints.gridx++;
            gridPanelConstraints.anchor = GridBagConstraints.WEST;
            gridPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridPanelConstraints.weightx = 1.0;

            MJLabel warningTitle = new MJLabel(elem.getValue());
            gridPanel.add(warningTitle, gridPanelConstraints);
            // The group keeps at most one of the three buttons selected. None is selected until
            // setData or a bulk button acts, and until then the row is missing from getData's
            // result.
            ButtonGroup group = new ButtonGroup();
            group.add(disableButton);
            group.add(enableButton);
            group.add(errorButton);
            fEnableChecks.put(elem.getKey(), enableButton);
            fDisableChecks.put(elem.getKey(), disableButton);
            fErrorChecks.put(elem.getKey(), errorButton);
            // Each button gets its own listener from the base class, so any selection change is
            // reported as an edit.
            enableButton.addItemListener(createItemListener());
            disableButton.addItemListener(createItemListener());
            errorButton.addItemListener(createItemListener());
        }

        // The buttons
        fDisableAllButton = new MJButton(BuiltInResources.getString("warnings.disableAll"));
        fDisableAllButton.setName(key + ".button.disable.all");
        fDisableAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Selecting a button deselects the others in its group, so this moves every row to
                // off; the all-on and all-error handlers work the same way.
                for (MJRadioButton b : fDisableChecks.values()) {
                    b.setSelected(true);
                }
            }
        });

        fEnableAllButton = new MJButton(BuiltInResources.getString("warnings.enableAll"));
        fEnableAllButton.setName(key + ".button.enable.all");
        fEnableAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                for (MJRadioButton b : fEnableChecks.values()) {
                    b.setSelected(true);
                }
            }
        });
        
        fErrorAllButton = new MJButton(BuiltInResources.getString("warnings.errorAll"));
        fErrorAllButton.setName(key + ".button.error.all");
        fErrorAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                for (MJRadioButton b : fErrorChecks.values()) {
                    b.setSelected(true);
                }
            }
        });

        fDefaultButton = new MJButton(BuiltInResources.getString("warnings.default"));
        fDefaultButton.setName(key + ".button.default");
        fDefaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Restores the constructor's defaults; rows without a default keep their current
                // choice.
                setData(fDefaults);
            }
        });

        // Build the toolbar-like button area.
        JPanel buttonPanel = ButtonBarFactory.buildLeftAlignedBar(
                                fDisableAllButton, fEnableAllButton, fErrorAllButton, fDefaultButton);
        buttonPanel.setOpaque(false);

        if (description != null) {
            // A preferred width of zero keeps a long description from widening the panel.
            // BorderLayout still stretches the north area to the available width, and the height
            // stays that of the label's own preferred size.
            MultilineLabel descriptionLabel = new MultilineLabel(description) {
                public Dimension getPreferredSize() {
                    return new Dimension(0, (int) super.getPreferredSize().getHeight());
                }
            };
            descriptionLabel.setOpaque(false);
            fComponent.add(descriptionLabel, BorderLayout.NORTH);
        }
        fComponent.add(gridPanel, BorderLayout.CENTER);
        fComponent.add(buttonPanel, BorderLayout.SOUTH);

        // Button state tracking.
        addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                updateButtonStates();
            }
        });
    }

    private void updateButtonStates() {
        // The buttons are updated on the event dispatch thread through MJUtilities.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                boolean someEnable = false;
                boolean someDisable = false;
                boolean someDefault = false;
                boolean someError = false;

                // A bulk button is enabled only if at least one row would change. For example,
                // rows {a: ON, b: OFF} enable enable-all, disable-all and error-all, and they
                // enable the default button unless both rows equal their defaults. A selected key
                // missing from fDefaults compares against null and so counts as non-default. Rows
                // with no selection are absent from getData and count toward none of these.
                for (Map.Entry<String, WarningState> elem : getData().entrySet()) {
                    if (elem.getValue() != WarningState.ON) {
                        someEnable = true;
                    }
                    if (elem.getValue() != WarningState.OFF) {
                        someDisable = true;
                    }
                    if (elem.getValue() != WarningState.ERROR) {
                        someError = true;
                    }
                    if (elem.getValue() != fDefaults.get(elem.getKey())) {
                        someDefault = true;
                    }
                }

                fEnableAllButton.setEnabled(fWidgetEnabled && someEnable);
                fDisableAllButton.setEnabled(fWidgetEnabled && someDisable);
                fDefaultButton.setEnabled(fWidgetEnabled && someDefault);
                fErrorAllButton.setEnabled(fWidgetEnabled && someError);
            }
        });
    }

    @Override
    public Map<String, WarningState> getData() {
        // Builds a new map on each call, reading on, then error, then off. With at most one
        // selection per group, each key gets the state of its selected button. Keys without a
        // selection are left out, so the map is empty when there are no rows.
        Map<String, WarningState> result = new HashMap<String, WarningState>();

        for (Map.Entry<String, MJRadioButton> elem : fEnableChecks.entrySet()) {
            if (elem.getValue().isSelected()) {
                result.put(elem.getKey(), WarningState.ON);
            }
        }
        for (Map.Entry<String, MJRadioButton> elem : fErrorChecks.entrySet()) {
            if (elem.getValue().isSelected()) {
                result.put(elem.getKey(), WarningState.ERROR);
            }
        }

        for (Map.Entry<String, MJRadioButton> elem : fDisableChecks.entrySet()) {
            if (elem.getValue().isSelected()) {
                result.put(elem.getKey(), WarningState.OFF);
            }
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The flag is stored before updateButtonStates runs, so the recomputed bulk states see the
        // new value.
        fWidgetEnabled = enabled;
        updateButtonStates();
        for (MJRadioButton c : fEnableChecks.values()) {
            c.setEnabled(enabled);
        }
        for (MJRadioButton c : fDisableChecks.values()) {
            c.setEnabled(enabled);
        }
        for (MJRadioButton c : fErrorChecks.values()) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public void setData(final Map<String, WarningState> data) {
        // Every key in data must be a row key, since its button is looked up directly. Any value
        // other than ON or OFF selects the error button. Keys absent from data keep their current
        // selection.
        for (Map.Entry<String, WarningState> elem : data.entrySet()) {
            if (elem.getValue() == WarningState.ON) {
                fEnableChecks.get(elem.getKey()).setSelected(true);
            } else if (elem.getValue() == WarningState.OFF) {
                fDisableChecks.get(elem.getKey()).setSelected(true);
            } else {
                fErrorChecks.get(elem.getKey()).setSelected(true);
            }
        }
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }

    @Override
    public boolean isExternalLabelRequired() {
        // Returns false; this widget already shows its description, when one is given, above the
        // grid.
        return false;
    }

}

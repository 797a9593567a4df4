/*
 * Presents a param whose value is one key from a set of options, either as a combo box (with an
 * optional more-info link beside it) or, for any other style, as a group of radio buttons laid out
 * in a row or a column. Options come from the param's static map or, when the param has an option
 * expression, from the project configuration, which pushes new lists through a property change
 * listener. Every list goes through updateOptions, which rebuilds the controls on the event
 * dispatch thread and then calls setData. fSelector is the style-specific way to select a key, and
 * fKeys maps a combo index or button position back to a key. User selections set fSelectedKey and
 * fire listeners, except while the combo box is being refilled; dispose removes the listeners
 * registered on the project and the keyboard focus manager.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.Matlab;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJRadioButton;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.OptionListWithDefault;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

public class EnumWidget extends AbstractParamWidget<String> {

    private final EnumWidgetStyle fStyle;
    /**
     * Non-null only for the COMBO_BOX style; fRadioPanel and fRadioButtons are non-null only for
     * the other styles.
     */
    private final JComboBox fComboBox;
    private final MJPanel fRadioPanel;
    private final List<MJRadioButton> fRadioButtons;
    private final JComponent fComponent;
    /**
     * Option keys in display order, rebuilt by each updateOptions; a combo index or radio position
     * is looked up here to get the key, and a value outside the options may be appended at the
     * end.
     */
    private final List<String> fKeys;
    /**
     * Controls that setEnabled toggles and whose tooltips dispose uninstalls; cleared and refilled
     * on every rebuild.
     */
    private final List<JComponent> fEnableDisableComponents;
    /**
     * Selects a key in whichever control the style built; setData delegates to it.
     */
    private final ParameterRunnable<String> fSelector;
    private final PropertyChangeListener fPropertyChangeListener;
    private final Project fProject;
    private final Param fParam;
    /**
     * Last list passed to updateOptions; the combo selector checks it to show the loading message
     * instead of selecting a key.
     */
    private OptionListWithDefault fOptions;
    /**
     * True while the combo box is emptied and refilled, so the selection changes this causes do
     * not reach listeners through fireListeners.
     */
    private boolean fSuspendFiringChangeEvents;
    /**
     * Returned by getData; set by the item listeners on every selection, including programmatic
     * ones. A non-empty value is preferred over the configuration value when options are rebuilt.
     */
    private String fSelectedKey;
    private PropertyChangeListener fFocusListener;
    /**
     * Set when focus is in a window other than this widget's; the next focus change inside the
     * widget's window then refreshes the options once.
     */
    private boolean fNeedRefresh;
    private HyperlinkTextLabel fMoreInfoLink;

    /**
     * The combo listeners compare against this exact instance with != and ==, so the same object
     * must be the one added as an item.
     */
    private static final String LOADING_MESSAGE = BuiltInResources.getString("enum.loading");

    /**
     * inline only affects combo sizing. The controls and fSelector are built before any options
     * are installed, because updateOptions needs them.
     */
    public EnumWidget(final EnumWidgetStyle style, final Param param, final boolean inline, final Project project) {
        fParam = param;
        fStyle = style;
        fKeys = new ArrayList<String>();
        fEnableDisableComponents = new ArrayList<JComponent>();
        fProject = project;
        if (fStyle == EnumWidgetStyle.COMBO_BOX) {
            fComboBox = new JComboBox() {
                // Make the combo box less large than it requests by default; only for inline.
                @Override
                public Dimension getPreferredSize() {
                    if (inline) {
                        // A preferred width of 10 lets the surrounding layout set the width
                        // instead of the longest item; the height is kept.
                        return new Dimension(10, (int) super.getPreferredSize().getHeight());
                    } else {
                        return super.getPreferredSize();
                    }
                }

                @Override
                public Dimension getMinimumSize() {
                    if (inline) {
                        return new Dimension(0, (int) super.getMinimumSize().getHeight());
                    } else {
                        return super.getPreferredSize();
                    }
                }
            };
            fComboBox.setName(param.getKey() + ".combobox");
            fComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    final Object selectedItem = fComboBox.getSelectedItem();
                    // Item events come for deselection too, so only the event for the item now
                    // selected is handled; an index of -1 (no selection) is skipped.
                    if ((e.getItem() == selectedItem) && (fComboBox.getSelectedIndex() >= 0)
                        /* Don't fire this event if it's the "loading..." message.*/
                        && (selectedItem != LOADING_MESSAGE)) {
                        fSelectedKey = fKeys.get(fComboBox.getSelectedIndex());
                        fireListeners();
                    }
                }
            });
            // Combo selector. With arbitrary values allowed, an unknown value such as "foo" is
            // appended to both fKeys and the combo, then selected by its new index.
            fSelector = new ParameterRunnable<String>() {
                @Override
                public void run(final String value) {
                    if (fProject.getConfiguration().isArbitraryEnumValueAllowed(fParam.getKey())) {
                        if (fKeys.indexOf(value) < 0) {
                            // Only add item to the combo box if it is an arbitary
                            // value (i.e. not among the known options).
                            fKeys.add(value);
                            // Ensures it gets displayed in the combo box.
                            fComboBox.addItem(value);
                        }
                    }

                    // While the options are still uninitialized, the loading message is selected
                    // instead. A key not in fKeys gives index -1, which clears the combo
                    // selection.
                    if (fOptions != null && Configuration.isUninitialized(fOptions)) {
                        fComboBox.setSelectedItem(LOADING_MESSAGE);
                    } else {
                        fComboBox.setSelectedIndex(fKeys.indexOf(value));
                    }
                }
            };
            fRadioPanel = null;
            fRadioButtons = null;

            // Puts the combo box in a growing first column and the link in a third column;
            // clicking the link evaluates the param's callback string in the console.
            if (param.getMoreInfoLinkCallback() != null) {
                final MJPanel holder = new MJPanel(new FormLayout("fill:d:grow, 3dlu, fill:d", "center:d"));
                holder.setOpaque(false);
                final CellConstraints cc = new CellConstraints();
                fMoreInfoLink = new HyperlinkTextLabel("<html><a href=\"\">" + param.getMoreInfoLinkText() + "</a></html>",
                                                       new HyperlinkTextLabel.HyperlinkHandler() {
                                                           public void processHyperlink(final String url) {
                                                               new Matlab().evalConsoleOutput(param.getMoreInfoLinkCallback());
                                                           }
                                                       });
                fMoreInfoLink.getComponent().setVisible(project.getConfiguration().isMoreInfoVisible(param.getKey()));
                holder.add(fComboBox, cc.xy(1, 1));
                holder.add(fMoreInfoLink.getComponent(), cc.xy(3, 1));

                fFocusListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Listens to every focus-owner change in the application, so it must be
                        // removed in dispose.
                        KeyboardFocusManager currentManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                        if (currentManager.getFocusedWindow() != SwingUtilities.windowForComponent(fComponent)) {
                            fNeedRefresh = true;
                            return;
                        }

                        if (fNeedRefresh) {
                            project.getConfiguration().refreshParamOptions(param.getKey());
                            fNeedRefresh = false;
                        }
                    }
                };
                KeyboardFocusManager currentManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                currentManager.addPropertyChangeListener("focusOwner", fFocusListener);
                
                fComponent = holder;
            } else {
                fComponent = fComboBox;
            }
        } else {
            fRadioButtons = new ArrayList<MJRadioButton>();
            fRadioPanel = new MJPanel();
            fRadioPanel.setOpaque(false);
            fSelector = new ParameterRunnable<String>() {
                @Override
                public void run(final String value) {
                    // Depends on fKeys and fRadioButtons sharing order: the key's position in
                    // fKeys picks the button.
                    fRadioButtons.get(fKeys.indexOf(value)).setSelected(true);
                }
            };
            fComboBox = null;
            fComponent = fRadioPanel;
        }

        // Dynamic options: the listener takes a new list from this param's enum-options property
        // and updates the link's visibility. The current list is fetched at once, so the widget
        // does not wait for a first event.
        if (param.getOptionExpression() != null) {
            fPropertyChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals(Configuration.getEnumOptionsKey(param))) {
                        updateOptions((OptionListWithDefault)evt.getNewValue());
                    } else if (fMoreInfoLink != null && Configuration.isMoreInfoVisibilityChange(evt)) {
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                                @Override
                                public void run() {
                                    fMoreInfoLink.getComponent().setVisible(project.getConfiguration().isMoreInfoVisible(param.getKey()));
                                }
                            });
                    }
                }
            };
            project.addPropertyChangeListener(fPropertyChangeListener);
            updateOptions(project.getConfiguration().getParamOptions(param.getKey()));
        } else {
            fPropertyChangeListener = null;
            installStaticOptions();
        }
    }

    private void installStaticOptions() {
        final Map<String, String> options = fParam.getOptions();
        if (options != null && !options.isEmpty()) {
            // The default is the first key in the map's iteration order. A null or empty map
            // installs nothing.
            updateOptions(new OptionListWithDefault(options, options.keySet().iterator().next()));
        }
    }

    /**
     * Runs on the event dispatch thread. It picks the value to show: a pending fSelectedKey, else
     * the configuration value, else the default. Example: options {a, b} and configuration "c":
     * the default is used if arbitrary values are not allowed; otherwise "c" is kept and appended.
     */
    public void updateOptions(final OptionListWithDefault optionsWithDefault) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                fOptions = optionsWithDefault;
                final Map<String, String> options = optionsWithDefault.getOptions();

                // If fSelectedKey is set, it must represent a current edit, to preserve this edit.
                String valueToSet = fSelectedKey;
                // Otherwise, get the current value from the configuration.
                final String currentConfig = fProject.getConfiguration().getParamAsString(fParam.getKey());
                if (valueToSet == null || valueToSet.length() == 0) {
                    if (currentConfig != null) {
                        valueToSet = currentConfig;
                    }
                }
                // It's possible we got a valid previous value that doesn't exist in the options
                // any more. This may be acceptable, because some parameters do allow arbitrary
                // values. Otherwise, if nothing in options matches the current value,
                // revert to the default.
                if ((valueToSet == null) || (!options.containsKey(valueToSet)
                                             && !fProject.getConfiguration().isArbitraryEnumValueAllowed(fParam.getKey()))) {
                    valueToSet = optionsWithDefault.getDefault();
                }

                fKeys.clear();
                fKeys.addAll(options.keySet());
                // Guarantees the chosen value has a key entry, so the setData at the end can find
                // it.
                if (!fKeys.contains(valueToSet)) {
                    fKeys.add(valueToSet);
                }
                fEnableDisableComponents.clear();
                if (fStyle == EnumWidgetStyle.COMBO_BOX) {
                    // Suspends firing before removeAllItems, which would otherwise report the
                    // selection changes.
                    fSuspendFiringChangeEvents = true;
                    fComboBox.removeAllItems();
                    fParam.getEnabledAttribute();
                    final String disableMsg = (String)fParam.getInfrastructureAttributes().get("disable-msg");
                    final String resolvedDisableMsg = fProject.getConfiguration().getResourceString(disableMsg);

                    // If the param is disabled, has a disable message, and has no real options,
                    // show the disable message.
                    if (!fProject.getConfiguration().isParamEnabled(fParam.getKey()) &&
                        (resolvedDisableMsg != null) && (resolvedDisableMsg.length() > 0)
                        && ((options == null) || (options.values().isEmpty()) ||
                            ((options.values().size() == 1) && (options.values().iterator().next().length() == 0)))) {
                        fComboBox.addItem(resolvedDisableMsg);
                        fComboBox.setSelectedItem(resolvedDisableMsg);
                    } else if (Configuration.isUninitialized(optionsWithDefault)) {
                        // We are uninitialized and not yet disabled, so show the loading message.
                        fComboBox.addItem(LOADING_MESSAGE);
                        fComboBox.setSelectedItem(LOADING_MESSAGE);
                    }

                    // Adds the loading message whenever the list is uninitialized and it was not
                    // already chosen, for example after the disable message was added.
                    if (Configuration.isUninitialized(optionsWithDefault) && fComboBox.getSelectedItem() != LOADING_MESSAGE) {
                        fComboBox.addItem(LOADING_MESSAGE);
                        fComboBox.setSelectedItem(LOADING_MESSAGE);
                    }

                    for (String value : options.values()) {
                        fComboBox.addItem(value);
                    }
                    // A kept value outside the options is shown by its raw key, since it has no
                    // display text.
                    if (!options.containsKey(valueToSet)) {
                        fComboBox.addItem(valueToSet);
                    }
                    fSuspendFiringChangeEvents = false;
                    fEnableDisableComponents.add(fComboBox);
                    DetailedToolTip.install(fComboBox, fProject.getConfiguration(), fParam);
                    fComponent.setOpaque(false);
                } else {
                    fRadioPanel.removeAll();
                    fRadioPanel.revalidate();
                    fRadioPanel.repaint();
                    final List<String> itemList = new ArrayList<String>();
                    // Builds the form spec with one "d" per option and "3dlu" between them, e.g.
                    // three options give "d,3dlu,d,3dlu,d". It is used as columns for horizontal
                    // layout and as rows otherwise, and buttons go in the odd cells 1, 3, 5.
                    for (int i = 0; i < options.size(); i++) {
                        itemList.add("d");
                        if (i < options.size() - 1) {
                            itemList.add("3dlu");
                        }
                    }
                    final String spacedItems = StringUtils.join(itemList, ",");
                    final String crossDimSpec = "d ";
                    final FormLayout layout;
                    if (fStyle == EnumWidgetStyle.RADIO_HORIZONTAL) {
                        layout = new FormLayout(spacedItems, crossDimSpec);
                    } else {
                        layout = new FormLayout(crossDimSpec, spacedItems);
                    }
                    final CellConstraints cc = new CellConstraints();
                    final ButtonGroup bg = new ButtonGroup();
                    fRadioPanel.setLayout(layout);
                    Iterator<Map.Entry<String, String>> outerIter = options.entrySet().iterator();
                    fRadioButtons.clear();
                    for (int i = 0; i < options.size(); i++) {
                        final Map.Entry<String, String> entry = outerIter.next();
                        final MJRadioButton button = new MJRadioButton(entry.getValue());
                        fEnableDisableComponents.add(button);
                        DetailedToolTip.install(button, fProject.getConfiguration(), fParam);
                        button.setName(fParam.getKey() + ".radio." + entry.getKey());
                        button.setOpaque(false);

                        // Get tooltip if it exists.
                        if (entry.getKey().startsWith("option.")) {
                            final String resourceName = entry.getKey() + ".desc";
                            final String tooltipText = fParam.getResourceProvider().getResource(resourceName);

                            if (tooltipText != null) {
                                button.setToolTipText(tooltipText);
                            }
                        }

                        bg.add(button);
                        fRadioButtons.add(button);
                        button.addItemListener(new ItemListener() {
                            @Override
                            public void itemStateChanged(final ItemEvent itemEvent) {
                                // Both buttons in a switch get events; only the newly selected one
                                // records its key.
                                if (button.isSelected()) {
                                    fSelectedKey = entry.getKey();
                                    fireListeners();
                                }
                            }
                        });
                        if (fStyle == EnumWidgetStyle.RADIO_HORIZONTAL) {
                            fRadioPanel.add(button, cc.xy((i * 2) + 1, 1));
                        } else {
                            fRadioPanel.add(button, cc.xy(1, (i * 2) + 1));
                        }
                    }
                    fRadioPanel.revalidate();
                    fRadioPanel.repaint();
                }

                // While uninitialized, the loading message stands in for a selection, so no key is
                // set.
                if (!Configuration.isUninitialized(optionsWithDefault)) {
                    setData(valueToSet);
                }
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        if (fPropertyChangeListener != null) {
            fProject.removePropertyChangeListener(fPropertyChangeListener);
        }

        for (final JComponent component : fEnableDisableComponents) {
            DetailedToolTip.uninstall(component);
        }

        if (fFocusListener != null) {
            KeyboardFocusManager currentManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            currentManager.removePropertyChangeListener("focusOwner", fFocusListener);
        }
    }

    @Override
    public void setData(final String s) {
        fSelector.run(s);
    }

    @Override
    public String getData() {
        return fSelectedKey;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        for (final JComponent component : fEnableDisableComponents) {
            component.setEnabled(enabled);
        }
        if (fStyle == EnumWidgetStyle.COMBO_BOX && fProject != null && fProject.getConfiguration() != null && fParam != null) {
            // Redisplay the param value options, dynamic or static.
            if (fParam.getOptionExpression() != null) {
                updateOptions(fProject.getConfiguration().getParamOptions(fParam.getKey()));
            } else {
                installStaticOptions();
            }
        }
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }

    @Override
    public boolean isExternalLabelRequired() {
        return fStyle == EnumWidgetStyle.COMBO_BOX;
    }

    @Override
    protected void fireListeners() {
        if (!fSuspendFiringChangeEvents) {
            super.fireListeners();
        }
    }
}

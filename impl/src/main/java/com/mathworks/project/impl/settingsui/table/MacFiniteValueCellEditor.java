/*
 * Builds the popup menu entries used to pick a boolean or enum parameter value. Each entry is a
 * check box item whose tick shows the configuration's current value at the moment the list is
 * built. Choosing an entry writes the new value into the configuration straight away, not through
 * a separate commit step. Any other parameter type yields an empty list.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.mwswing.MJCheckBoxMenuItem;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.table.AbstractMacPopupCellEditor;
import com.mathworks.project.impl.table.PropertyTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;

/**
 * Provides a popup cell editor for a finite set of configuration param values. 
 */
public final class MacFiniteValueCellEditor extends AbstractMacPopupCellEditor<Param>  {
    private final Configuration fConfiguration;
    private final Param fParam;
    private final PropertyTable<Param> fTable;
    
    public MacFiniteValueCellEditor(PropertyTable<Param> table,
                                    int row,
                                    int column,
                                    Configuration configuration,
                                    Param param) {
        super(table, row, column);
        fConfiguration = configuration;
        fTable = table;
        fParam = param;
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    protected List<JMenuItem> createFiniteValueItems() {
        List<JMenuItem> items = new LinkedList<JMenuItem>();
        fTable.getModel();

        // Boolean parameters get exactly two items; the false item is ticked whenever the stored
        // value is not true, so exactly one of the two is ticked.
        if (fParam.getType() == ParamType.BOOLEAN) {
            final MJCheckBoxMenuItem trueItem = new MJCheckBoxMenuItem(BuiltInResources.getString("param.boolean.true")); //$NON-NLS-1$
            // Component names are built from the key, so a key of mode gives value.mode.true here
            // and value.mode.false for the other item.
            trueItem.setName("value." + fParam.getKey() + ".true"); //$NON-NLS-1$ //$NON-NLS-2$
            trueItem.setFont(fTable.getFont());
            trueItem.setSelected(fConfiguration.getParamAsBoolean(fParam.getKey()));

            trueItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fConfiguration.setParamAsBoolean(fParam.getKey(), true);
                }
            });
            
            final MJCheckBoxMenuItem falseItem = new MJCheckBoxMenuItem(BuiltInResources.getString("param.boolean.false")); //$NON-NLS-1$
            falseItem.setFont(fTable.getFont());
            falseItem.setName("value." + fParam.getKey() + ".false"); //$NON-NLS-1$ //$NON-NLS-2$
            falseItem.setSelected(!fConfiguration.getParamAsBoolean(fParam.getKey()));
            
            falseItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fConfiguration.setParamAsBoolean(fParam.getKey(), false);
                }
            });

            items.add(trueItem);
            items.add(falseItem);
                    
        } else if (fParam.getType() == ParamType.ENUM) {
            Map<String, String> options;
            // Options come from the configuration when an option expression is set, so they can
            // differ per configuration, and otherwise from the parameter's fixed options.
            if (fParam.getOptionExpression() != null) {
                options = fConfiguration.getParamOptions(fParam.getKey()).getOptions();
            } else {
                options = fParam.getOptions();
            }

            // Each entry's key is the stored value and its value is the label shown; menu order
            // follows the map's iteration order.
            for (final Map.Entry<String, String> option : options.entrySet()) {
                final MJCheckBoxMenuItem optionItem = new MJCheckBoxMenuItem(option.getValue());
                optionItem.setName("option." + fParam.getKey() + "." + option.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
                optionItem.setFont(fTable.getFont());
                // Since map keys are unique, at most one item is ticked; a stored value that
                // matches no key leaves every item unticked.
                optionItem.setSelected(fConfiguration.getParamAsString(fParam.getKey()).equals(option.getKey()));
                optionItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Each listener captures its own entry, so choosing the item named
                        // option.mode.fast stores fast under key mode.
                        fConfiguration.setParamAsString(fParam.getKey(), option.getKey());
                    }
                });
                items.add(optionItem);
            }
        }
        
        return items;
    }
}

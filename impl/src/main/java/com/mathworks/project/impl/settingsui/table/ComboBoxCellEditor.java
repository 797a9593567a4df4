/*
 * Builds a combo-box editor for a parameter with a finite set of values and ties it to a
 * configuration. The static factory picks the constructor: boolean parameters pass no option map,
 * while other types supply one. loadData and commitData read and write the parameter by key in the
 * configuration.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.table.AbstractComboBoxCellEditor;
import com.mathworks.project.impl.table.PropertyTable;

import java.util.Map;

public final class ComboBoxCellEditor extends AbstractComboBoxCellEditor<Param> {
    private final Param fParam;
    private final Configuration fConfiguration;

    /**
     * Creates an editor that allows the user to select one of a set of finite values for a
     * given configuration parameter.
     * 
     */
    public static ComboBoxCellEditor create(PropertyTable<Param> table, Configuration configuration, Param param) {
        if (param.getType() == ParamType.BOOLEAN) {
            return new ComboBoxCellEditor(table, configuration, param);
        } else {
            Map<String, String> options;
            // An option expression means the choices are computed per configuration, so they are
            // fetched from it; otherwise the fixed options declared on the parameter are used.
            if (param.getOptionExpression() != null) {
                options = configuration.getParamOptions(param.getKey()).getOptions();
            } else {
                options = param.getOptions();
            }
            return new ComboBoxCellEditor(table, configuration, param, options);
        }
    }

    private ComboBoxCellEditor(PropertyTable<Param> table, Configuration configuration, Param param) {
        super(table);
        fConfiguration = configuration;
        fParam = param;
    }
    
    private ComboBoxCellEditor(PropertyTable<Param> table, Configuration configuration, Param param, Map<String, String> map) {
        super(table, map);
        fConfiguration = configuration;
        fParam = param;
    }

    /**
     * Ignores both the cell value and the typed text and reloads the stored value from the
     * configuration.
     */
    public final void loadData(Object valueAt, String newValue) {
        setData(fConfiguration.getParamAsObject(fParam.getKey()));
    }

    public final void commitData() {
        Object value = getData();
        fConfiguration.setParamAsObject(fParam.getKey(), value);
    }
}

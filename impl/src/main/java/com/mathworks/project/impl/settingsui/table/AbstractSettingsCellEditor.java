/*
 * Links a table cell editor to one parameter of a configuration. loadData reads the parameter's
 * current value by key and hands it to the subclass through setData. commitData takes the
 * subclass's getData result and writes it back under the same key.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.table.PropertyTableCellEditor;

public abstract class AbstractSettingsCellEditor implements PropertyTableCellEditor<Param> {

    private final Configuration fConfiguration;
    private final Param fParam;
    
    public AbstractSettingsCellEditor(Configuration configuration, Param param) {
        fConfiguration = configuration;
        fParam = param;
    }

    /**
     * The valueAt argument is ignored, so the editor always starts from the value stored in the
     * configuration.
     */
    final public void loadData(Object valueAt, String newValue) {
        setData(fConfiguration.getParamAsObject(fParam.getKey()), newValue);
    }
    
    protected abstract void setData(Object value, String newValue);

    protected abstract Object getData();

    public final void commitData() {
        Object value = getData();
        fConfiguration.setParamAsObject(fParam.getKey(), value);
    }
}

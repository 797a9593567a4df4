/*
 * Picks cell editors for the settings table: finite-valued parameters get a popup menu editor, and
 * every other type is handed to the default factory.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.project.impl.table.PropertyTableCellEditor;
import com.mathworks.project.impl.table.PropertyTableCellEditorFactory;

/**
 * Chooses between various cell editor implementations depending on what kind of configuration value
 * we are editing.
 */
public final class MacSettingsTableCellEditorFactory implements PropertyTableCellEditorFactory<Param> {
    private Configuration fConfiguration;
    
    public MacSettingsTableCellEditorFactory(Configuration configuration) {
        fConfiguration = configuration;
    }
    
    public PropertyTableCellEditor<Param> createWidget(PropertyTable<Param> table, int row, int column, Param param) {
        if (param.getType().isFinite()) {
            return new MacFiniteValueCellEditor(table, row, column, fConfiguration, param);
        } else {
            // A new default factory is made on each call with the same configuration. Finite types
            // are caught above, so its combo box branch is never reached from here.
            return new DefaultSettingsTableCellEditorFactory(fConfiguration).createWidget(table, row, column, param);
        }
    }
}

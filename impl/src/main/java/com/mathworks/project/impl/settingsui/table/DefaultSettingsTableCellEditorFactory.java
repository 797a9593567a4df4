/*
 * Chooses an editor for a parameter row from its type, and every editor it creates shares one
 * configuration. Finite types get a combo box, list types a list editor, multi-line strings a
 * popup text editor, and single-line strings, versions, integers and decimals a simple editor. Any
 * other type raises IllegalArgumentException naming the key and type.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.settingsui.ParamUtils;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.project.impl.table.PropertyTableCellEditor;
import com.mathworks.project.impl.table.PropertyTableCellEditorFactory;

public class DefaultSettingsTableCellEditorFactory implements PropertyTableCellEditorFactory<Param> {

    private final Configuration fConfiguration;
    
    public DefaultSettingsTableCellEditorFactory(Configuration configurationView) {
        super();
        fConfiguration = configurationView;
    }

    public PropertyTableCellEditor<Param> createWidget(PropertyTable<Param> table, int row, int column, Param param) { 
        if (param.getType().isFinite()) {
            return ComboBoxCellEditor.create(table, fConfiguration, param);
        } else {
            switch (param.getType()) {
            case FILE_LIST:
            case DIR_LIST:
            case STRING_LIST:
                return new ListCellEditor(table, fConfiguration, param);
            case STRING:
                // A string whose line count is 1 or less skips this branch and falls through to
                // the simple editor below, just as a VERSION, INT or DECIMAL parameter would.
                if (ParamUtils.getStringParamLines(param) > 1) {
                    return new MultilineTextCellEditor(table, row, column, fConfiguration, param);
                }
                // fall through
            case VERSION:
            case INT:
            case DECIMAL:
                return SimpleCellEditor.create(table, fConfiguration, param);
            default:
                throw new IllegalArgumentException("Cannot create editing widget for " + param.getKey()
                                                   + " because " + param.getType() + " is not supported");
            } 
        }
    }
}

package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.table.AbstractPropertyTableColumn;
import com.mathworks.project.impl.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Editable column showing each param's current value from the configuration, headed by the
 * settings.header.value resource. Booleans and enum options show their display labels, lists
 * their delimited text.
 */
public final class ValueColumn extends AbstractPropertyTableColumn<Param> {
    private final Configuration fConfiguration;

    public ValueColumn(Configuration configuration) {
        super(BuiltInResources.getString("settings.header.value"));
        fConfiguration = configuration;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getText(Param param) {
        final Object value = fConfiguration.getParamAsObject(param.getKey());
        switch (param.getType()) {
        case BOOLEAN:
            return BuiltInResources.getString(Boolean.TRUE.equals(value) ? "param.boolean.true" : "param.boolean.false");
        case ENUM:
            // Options come from the same two sources as in ComboBoxCellEditor. A value that is no
            // option key shows as it is.
            final Map<String, String> options;
            if (param.getOptionExpression() != null) {
                options = fConfiguration.getParamOptions(param.getKey()).getOptions();
            } else {
                options = param.getOptions();
            }
            final String label = options.get(value);
            return label != null ? label : (value == null ? "" : value.toString());
        case STRING_LIST:
        case FILE_LIST:
        case DIR_LIST:
            return value == null ? "" : StringUtils.listToDelimitedString((List<?>) value);
        default:
            return value == null ? "" : value.toString();
        }
    }
}

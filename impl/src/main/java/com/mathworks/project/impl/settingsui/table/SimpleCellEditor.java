package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.settingsui.ParamUtils;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;
import com.mathworks.project.impl.table.AbstractSimpleCellEditor;
import com.mathworks.project.impl.table.PropertyTable;

import java.util.regex.Pattern;

/**
 * Text field editor for single-line string, version, integer and decimal params.
 */
public final class SimpleCellEditor extends AbstractSimpleCellEditor<Param> {
    /**
     * The major.minor form a VERSION param reads back from the project file.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");

    private final Param fParam;
    private final Configuration fConfiguration;

    /**
     * Integers are checked against the param's min and max, decimals are parsed as BigDecimal, and
     * other text is checked by the param's own validation rule, if any.
     */
    public static SimpleCellEditor create(PropertyTable<Param> table, Configuration configuration, Param param) {
        switch (param.getType()) {
        case INT:
            return new SimpleCellEditor(table, configuration, param, ParamUtils.getIntParamMin(param), ParamUtils.getIntParamMax(param));
        case DECIMAL:
            return new SimpleCellEditor(table, configuration, param, true);
        default:
            return new SimpleCellEditor(table, configuration, param, param.getValidationRule());
        }
    }

    private SimpleCellEditor(PropertyTable<Param> table, Configuration configuration, Param param, int minValue, int maxValue) {
        super(table, minValue, maxValue);
        fConfiguration = configuration;
        fParam = param;
    }

    private SimpleCellEditor(PropertyTable<Param> table, Configuration configuration, Param param, boolean isDecimal) {
        super(table, isDecimal);
        fConfiguration = configuration;
        fParam = param;
    }

    private SimpleCellEditor(PropertyTable<Param> table, Configuration configuration, Param param, ValidationRule rule) {
        super(table, rule);
        fConfiguration = configuration;
        fParam = param;
    }

    /**
     * As in ComboBoxCellEditor, the text always starts from the stored configuration value.
     */
    public void loadData(Object valueAt, String newValue) {
        final Object value = fConfiguration.getParamAsObject(fParam.getKey());
        setData(value, value == null ? "" : value.toString());
    }

    /**
     * Text that is no major.minor version is not stored for a VERSION param, which keeps its value.
     */
    public void commitData() {
        final Object value = getData();
        if (fParam.getType() != ParamType.VERSION || VERSION_PATTERN.matcher(value.toString()).matches()) {
            fConfiguration.setParamAsObject(fParam.getKey(), value);
        }
    }
}

package com.mathworks.project.impl.settingsui.table;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.table.AbstractPropertyTableColumn;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.project.impl.table.PropertyTableCellEditorFactory;
import com.mathworks.project.impl.table.PropertyTableColumn;
import com.mathworks.project.impl.table.PropertyTableModel;
import com.mathworks.project.impl.table.PropertyTableNode;
import com.mathworks.project.impl.table.PropertyTableSearchPredicate;
import com.mathworks.util.Holder;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static factory only; never instantiated.
 */
public final class SettingsTableUtils {
    private SettingsTableUtils() {
    }

    /**
     * Builds a table with one group row per param set, named after the set, and one row per
     * visible param of the set that the cell editors can edit. Sets without such params get no
     * group. Rows are disabled while their param is, a search keeps the rows whose text in any
     * column contains the search text, ignoring case, and the table repaints on every change of
     * the configuration until it is disposed.
     */
    public static PropertyTable<Param> createTable(final Project project,
                                                   final List<ParamSet> paramSets,
                                                   final List<AbstractPropertyTableColumn<?>> columns) {
        final Configuration configuration = project.getConfiguration();

        final List<PropertyTableNode<Param>> rows = new ArrayList<PropertyTableNode<Param>>();
        for (ParamSet paramSet : paramSets) {
            final PropertyTableNode<Param> group = new PropertyTableNode<Param>(null, true, paramSet.getName());
            for (Param param : paramSet.getParams()) {
                if (isEditableInTable(param) && configuration.isParamVisible(param.getKey())) {
                    // The constructor adds the row to the group.
                    new PropertyTableNode<Param>(group, param.getType().isFinite(), Collections.singletonList(param));
                }
            }
            if (!group.getChildren().isEmpty()) {
                rows.add(group);
            }
        }

        @SuppressWarnings("unchecked")
        final List<PropertyTableColumn<Param>> tableColumns = (List<PropertyTableColumn<Param>>) (List<?>) columns;

        final Holder<PropertyTable<Param>> table = new Holder<PropertyTable<Param>>();
        final PropertyChangeListener repainter = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        if (table.get() != null) {
                            table.get().repaint();
                        }
                    }
                });
            }
        };
        configuration.addPropertyChangeListener(repainter);

        final PropertyTableModel<Param> model = new PropertyTableModel<Param>(tableColumns,
            new Runnable() {
                public void run() {
                    configuration.removePropertyChangeListener(repainter);
                }
            },
            new Predicate<Param>() {
                public boolean accept(Param param) {
                    return configuration.isParamEnabled(param.getKey());
                }
            },
            new PropertyTableSearchPredicate<Param>() {
                public boolean accept(Param param, String searchText) {
                    final String search = searchText.toLowerCase(Locale.getDefault());
                    for (PropertyTableColumn<Param> column : tableColumns) {
                        if (column.getText(param).toLowerCase(Locale.getDefault()).contains(search)) {
                            return true;
                        }
                    }
                    return false;
                }
            },
            rows);
        model.expandAll();

        final PropertyTableCellEditorFactory<Param> editorFactory = PlatformInfo.isMacintosh()
            ? new MacSettingsTableCellEditorFactory(configuration)
            : new DefaultSettingsTableCellEditorFactory(configuration);
        table.set(new PropertyTable<Param>(model, editorFactory));
        return table.get();
    }

    /**
     * The types DefaultSettingsTableCellEditorFactory has an editor for. Params with their own
     * widget class are left to that widget.
     */
    private static boolean isEditableInTable(Param param) {
        if (param.getCustomWidgetClassName() != null) {
            return false;
        }
        if (param.getType().isFinite()) {
            return true;
        }
        switch (param.getType()) {
        case FILE_LIST:
        case DIR_LIST:
        case STRING_LIST:
        case STRING:
        case VERSION:
        case INT:
        case DECIMAL:
            return true;
        default:
            return false;
        }
    }
}

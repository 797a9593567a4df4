/*
 * Defines a table column headed by a localized name label, whose text for each row is that
 * parameter's display name.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.table.AbstractPropertyTableColumn;

public final class NameColumn extends AbstractPropertyTableColumn<Param> {
    public NameColumn() {
        super(BuiltInResources.getString("settings.header.name"));
    }

    @Override
    public String getText(Param param) {
        return param.getName();
    }
}

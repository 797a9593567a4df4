/*
 * Edits a parameter whose value is a list of strings. The list is written to and read from the
 * inherited text field, which is set up with the STRINGS list style.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.util.List;

/**
 * STRING_LIST parameter widget.
 */
public class StringListWidget extends AbstractListWidget<String> {
    public StringListWidget(Param paramDefinition, Project model) {
        super(model, paramDefinition, ListTextFieldStyle.STRINGS);
    }

    public void setData(List<String> data) {
        getField().setStringList(data);
    }

    public List<String> getData() {
        return getField().getStringList();
    }
}

/*
 * Supplies the shared plumbing for list-valued parameter widgets. The constructor builds one
 * ListTextField, routes its document edits to the base class's change listeners, and attaches the
 * parameter's optional validation rule and a detailed tooltip. Enabling, validation display, the
 * component and disposal are all forwarded to that field, and subclasses reach it through getField
 * to convert between its text and List<T>.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Widget for handling lists of values of arbitrary type. The list is edited
 * through a {@link ListTextField}.
 */
public abstract class AbstractListWidget<T> extends AbstractParamWidget<List<T>> {

    private final ListTextField fField;

    protected AbstractListWidget(Project project, Param param, ListTextFieldStyle style) {
        // Delegates with an empty, mutable filter list, so the field starts with no file filters.
        this(project, param, style, new ArrayList<FileSetFilter>());
    }

    protected AbstractListWidget(Project project, Param param, ListTextFieldStyle style, List<FileSetFilter> filters) {
        fField = new ListTextField(param.getKey(), style, false, filters);
        // Every insert, remove or attribute change in the field's text fires the widget's change
        // listeners through the listener built by the base class.
        fField.addDocumentListener(createDocumentListener());
        // The text validator is installed only when the parameter carries a rule; without one the
        // field is not validated here.
        if (param.getValidationRule() != null) {
            fField.installBasicTextValidator(param.getValidationRule());
        }
        DetailedToolTip.install(fField.getTextField(), project.getConfiguration(), param);
    }

    protected ListTextField getField() {
        return fField;
    }

    @Override
    public void setEnabled(boolean enabled) {
        fField.setEnabled(enabled);
    }

    @Override
    public Component getComponent() {
        return fField.getComponent();
    }

    @Override
    public boolean showValidationMessage(ValidationMessage message) {
        return fField.showValidationMessage(message);
    }

    @Override
    public void clearValidationMessage() {
        fField.clearValidationMessage();
    }

    @Override
    public void dispose() {
        // Clearing the base listeners first means any document event raised while the tooltip and
        // field are torn down reaches no listener.
        super.dispose();
        DetailedToolTip.uninstall(fField.getTextField());
        fField.dispose();
    }

}

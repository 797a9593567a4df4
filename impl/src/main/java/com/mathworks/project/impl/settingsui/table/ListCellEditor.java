/*
 * Edits a file, directory or string list parameter in a list text field placed in the table cell.
 * The field's style follows the parameter type, an optional validation rule is installed on it,
 * and commit and cancel keystrokes on its inner text field act on the table. Values pass through
 * the base class: setData fills the field from the configuration's list, and getData reads the
 * list back out in the same element type.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.settingsui.ListTextField;
import com.mathworks.project.impl.settingsui.ListTextFieldStyle;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.project.impl.table.TextFieldUtils;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ListCellEditor extends AbstractSettingsCellEditor {

    private final ListTextField fTextField;
    private final PropertyTable<Param> fTable;
    /**
     * Kept here as well because the base class holds its copy privately; setData and getData
     * branch on its type.
     */
    private final Param fParam;

    public ListCellEditor(PropertyTable<Param> table, Configuration configuration, Param param) {
        super(configuration, param);
        
        fTable = table;
        fParam = param;
        fTextField = createListTextField(param);
        
        if (param.getValidationRule() != null) {
            fTextField.installBasicTextValidator(param.getValidationRule());
        }

        fTextField.setFont(table.getFont());
        
        // record that we're showing a popup so that focus lost doesn't cause
        // the cell to stop editing.
        fTextField.addPopupStateListener(new ChangeListener() {
            // Runs on every popup state change, so the override is set while the popup shows and
            // cleared again once it hides.
            public void stateChanged(ChangeEvent e) {
                fTable.setOverrideStopEditingOnFocusLost(fTextField.isPopupShowing());
            }
        });

        TextFieldUtils.installCommitAndCancelKeystrokes(table, fTextField.getTextField());
    }

    private static ListTextField createListTextField(Param param) {
        switch (param.getType()) {
        // The directory and file styles take the parameter's file filters; the string style takes
        // none.
        case DIR_LIST:
            return new ListTextField(param.getKey(), ListTextFieldStyle.DIRECTORIES, true, param.getFileFilters());
        case FILE_LIST:
            return new ListTextField(param.getKey(), ListTextFieldStyle.FILES, true, param.getFileFilters());
        case STRING_LIST:
            return new ListTextField(param.getKey(), ListTextFieldStyle.STRINGS, true);
        default:
            throw new IllegalArgumentException("This cell editor cannot support " + param.getKey()
                                               +" because it does not work with "
                                               + param.getType());
        }
    }
    
    public void setData(Object value, String newValue) {
        // STRING_LIST values are lists of strings; the two other supported types hold lists of
        // File objects, matching the styles chosen in createListTextField.
        if (fParam.getType() == ParamType.STRING_LIST) {
            @SuppressWarnings("unchecked") List<String> stringList = (List<String>) value;
            fTextField.setStringList(stringList);
        } else {
            @SuppressWarnings("unchecked") List<File> fileList = (List<File>) value;
            fTextField.setFileList(fileList);
        }
    }

    @SuppressWarnings("unchecked")
    public Object getData() {
        if (fParam.getType() == ParamType.STRING_LIST) {
            return fTextField.getStringList();
        } else {
            return fTextField.getFileList();
        }
    }

    public JComponent getComponent() {
        return (JComponent) fTextField.getComponent();
    }

    public void dispose() {
        fTextField.dispose();
    }

    public void activate() {
        
    }
}

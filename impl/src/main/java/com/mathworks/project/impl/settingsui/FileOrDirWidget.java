/*
 * Edits a param holding one file or directory path, using a text field with a browse button beside
 * it. A null filter list selects directory mode: browsing opens a folder chooser seeded with the
 * current text. Otherwise a file-open dialog starts in the current directory and uses the filters.
 * Whatever is chosen is written back through setData, and getData reads the trimmed text, with
 * blank text meaning null. Validation messages are shown on the wrapping field.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJTextField;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOrDirWidget extends AbstractParamWidget<File> {

    private final TextFieldWithValidation fFieldWithValidation;
    private final MJTextField fTextField;
    private final MJButton fButton;
    private final MJPanel fComponent;
    /**
     * True exactly when the widget was constructed with a null filter list.
     */
    private final boolean fDirectory;
    private final List<FileSetFilter> fFilters;

    public FileOrDirWidget(final Param param, Project project, boolean isDir) {
        // isDir maps to null filters (directory mode); otherwise an empty list gives file mode
        // with no filters.
        this(param, project, isDir ? null : new ArrayList<FileSetFilter>(0));
    }

    public FileOrDirWidget(final Param param, final Project project, List<FileSetFilter> filters) {
        this(param, project, filters, param.getKey());
    }

    /**
     * Without a param the components are named after the key and no tooltip is installed.
     */
    protected FileOrDirWidget(final List<FileSetFilter> filters, final String key) {
        this(null, null, filters, key);
    }

    /**
     * All constructors end here. param and project may be null, in which case no tooltip is
     * installed. The key names the text field and button.
     */
    private FileOrDirWidget(final Param param, final Project project, List<FileSetFilter> filters, final String key) {

        if (filters == null) {
            fDirectory = true;
            fFilters = null;
        } else {
            fDirectory = false;
            // A copy, so later changes to the caller's list do not affect the dialog.
            fFilters = new ArrayList<FileSetFilter>(filters);
        }

        fFieldWithValidation = new TextFieldWithValidation();
        fTextField = fFieldWithValidation.getTextField();
        fTextField.setColumns(20);
        fTextField.setName(key + ".field");
        fTextField.getDocument().addDocumentListener(createDocumentListener());
        // The text field grows in column 1, then a 2dlu gap, then the button in column 3.
        fComponent = new MJPanel(new FormLayout("fill:d:grow, 2dlu, d", "center:p"));
        fComponent.setOpaque(false);
        final CellConstraints cc = new CellConstraints();
        fComponent.add(fTextField, cc.xy(1, 1));
        fButton = new MJButton(BuiltInResources.getString("button.browse")); 
        fButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    if (fDirectory) {
                        // The folder chooser starts from getData, which is null when the field is
                        // blank.
                        BrowseUtils.browseFolder(fTextField, getData(), new ParameterRunnable<File>() {
                                @Override
                                public void run(final File value) {
                                    setData(value);
                                }
                            });
                    } else {
                        final File[] files =
                                       FileChooser.create(fTextField,
                                                          BuiltInResources.getString("settings.filebrowse.prompt"),
                                                          MatlabPath.getCurrentDirectory(), false,
                                                          fFilters).showOpenDialog();

                        // A null result means no file was chosen; otherwise only the first
                        // returned file is used.
                        if (files != null) {
                            setData(files[0]);
                        }
                    }
                }
            });
        fButton.setName(key + ".button");
        fComponent.add(fButton, cc.xy(3, 1));
        if (param != null) {
            DetailedToolTip.install(fTextField, project.getConfiguration(), param);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        fTextField.setEnabled(enabled);
        fButton.setEnabled(enabled);
    }

    @Override
    public void setData(final File value) {
        // null clears the field, so getData then returns null again.
        if (value == null) {
            fTextField.setText("");
        } else {
            fTextField.setText(value.toString());
        }
    }

    @Override
    public File getData() {
        // Whitespace-only text counts as empty; otherwise the path is trimmed, e.g. "  a.m " gives
        // File("a.m").
        if (fTextField.getText().trim().length() == 0) {
            return null;
        }
        return new File(fTextField.getText().trim());
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Removes the tooltip installed in the constructor; nothing was installed when param was
        // null.
        DetailedToolTip.uninstall(fTextField);
    }

    @Override
    public boolean showValidationMessage(ValidationMessage validationMessage) {
        // The field displays the message itself, and the method always reports true.
        fFieldWithValidation.setValidationMessage(validationMessage);
        return true;
    }

    @Override
    public void clearValidationMessage() {
        fFieldWithValidation.clearValidationMessage();
    }
}

/*
 * Builds and shows a popup with a validated name field and OK and Cancel buttons. On OK, the
 * trimmed name gets a .prj suffix if it lacks one, becomes the project's new file in the same
 * folder, and is stored as the last opened file. A validation listener keeps OK disabled while the
 * field is invalid, and Enter in the field clicks OK. Focus and full selection are applied after
 * the popup is shown.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlwidgets.dialog.PopupDialog;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.mwswing.validation.ValidationListener;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectNameValidator;
import com.mathworks.project.impl.ProjectPrefs;
import com.mathworks.project.impl.model.Project;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Popup dialog for renaming a project file.
 */
final class RenameDialog {

    /**
     * No instances are made; all use goes through the static invoke method.
     */
    private RenameDialog() {
    }

    /**
     * Shows the rename dialog below the given parent component.
     */
    static void invoke(final Project project, Component parentComponent) {
        final PopupDialog dialog = new PopupDialog();
        
        final MJButton okButton = new MJButton(BuiltInResources.getString("button.ok"));
        final MJButton cancelButton = new MJButton(BuiltInResources.getString("button.cancel"));

        // The validator is built from the current project file, and the field is prefilled with
        // the configuration name, so its initial validity decides whether OK starts enabled.
        final ValidatableTextField fileNameField = new ValidatableTextField(new ProjectNameValidator(project.getFile()).withoutHelp());
        fileNameField.setColumns(25);
        fileNameField.setText(project.getConfiguration().getName());
        
        JPanel buttonPanel = ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
        buttonPanel.setOpaque(false);
       
        final CellConstraints constraints = new CellConstraints();
        
        // Five columns and five rows with 3dlu margins: the label goes in column 2, the field in
        // the growing column 4, and the button bar spans columns 2 to 4 in row 4, below a growing
        // gap of at least 8dlu.
        final MJPanel contentPanel = new MJPanel(new FormLayout("3dlu, fill:d, 3dlu, fill:d:grow, 3dlu", "3dlu, d, 8dlu:grow, d, 3dlu"));
        contentPanel.add(new MJLabel(BuiltInResources.getString("rename.prompt.label")), constraints.xy(2, 2));
        contentPanel.add(fileNameField, constraints.xy(4, 2));
        contentPanel.add(buttonPanel, constraints.xyw(2, 4, 3));

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String fileName = fileNameField.getText().trim();
                final String sfx = ".prj";
                // The suffix test ignores case under the English locale, so "demo.PRJ" is kept as
                // typed while "demo" becomes "demo.prj".
                if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(sfx.toLowerCase(Locale.ENGLISH))) {
                    fileName += sfx;
                }
                // Only the name changes; the new file keeps the old file's parent directory.
                File newFile = new File(project.getFile().getParentFile(), fileName);
                project.setFile(newFile);
                ProjectPrefs.LAST_OPEN_FILE.set(newFile.getAbsolutePath());
                dialog.hide();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                dialog.hide();
            }
        });
        
        // OK is disabled only for INVALID, so any other validity state still allows the rename.
        fileNameField.addValidationListener(new ValidationListener() {
            public void validityChanged(Validity oldValidity, Validity newValidity) {
                okButton.setEnabled(newValidity != Validity.INVALID);
            }
        });

        fileNameField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okButton.doClick();
                }
            }
        });
        
        // Sets the starting state from the prefilled text instead of waiting for a listener
        // callback.
        okButton.setEnabled(fileNameField.getValidity() != Validity.INVALID);

        dialog.addSection(BuiltInResources.getString("rename.title"), contentPanel);
        
        // Queued to run after the show call below, so focus and selection land in the visible
        // popup and typing replaces the whole prefilled name.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fileNameField.requestFocus();
                fileNameField.selectAll();
            }
        });
        //Position the rename dialog below the component that invoked it.
        dialog.show(parentComponent, 0, parentComponent.getHeight());
    }
}

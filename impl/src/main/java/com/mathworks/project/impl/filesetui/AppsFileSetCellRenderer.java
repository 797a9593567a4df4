/*
 * Renders fileset list cells and adds a warning icon and warning tooltip when a file's folder is
 * not on the MATLAB search path. Otherwise the tooltip shows the value's text. Each call runs the
 * base customization first and then wraps the result in a newly created panel, which is what gets
 * returned.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.layout.CellConstraints;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.FileSetInstance;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;

public class AppsFileSetCellRenderer extends FileSetCellRenderer {

    private MJPanel fCellsPanel;
    private MJLabel fWarningIconLabel;

    AppsFileSetCellRenderer(FileSetEditorGroup editorGroup, FileSetInstance list, JComponent parent) {
        super(editorGroup, list, parent, true);
    }

    @Override
    protected Component customize(Object value, boolean isSelected, boolean cellHasFocus, Component c, ComponentWrapper componentWrapper) {

        super.customize(value, isSelected, cellHasFocus, c, componentWrapper);

        fCellsPanel = createCellPanel(c);
        // The warning label is created on every call but is added to the panel only when the path
        // check fails.
        MJLabel label = createWarning();

        if (value instanceof File) {
            File file = ((File) value);
            if (!file.isDirectory()) {
                // A file like /a/b/main.m is checked through its folder /a/b, since the search
                // path lists folders rather than files.
                file = (file).getParentFile(); // Needed to compare with search path.
            }

            if (!MatlabPath.getSearchPathFiles().contains(file)) {
                CellConstraints aCellConstraints = new CellConstraints();
                // The icon goes in column 3, row 1 of the panel's form layout.
                fCellsPanel.add(label, aCellConstraints.xy(3, 1));
                fCellsPanel.setToolTipText(BuiltInResources.getString("warning.main.file.path.tooltip"));
            } else {
                fCellsPanel.setToolTipText(value.toString());
            }
        }

        fCellsPanel.setOpaque(true);
        return fCellsPanel;
    }
}

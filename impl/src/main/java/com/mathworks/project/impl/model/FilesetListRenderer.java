/*
 * Renders each list row as a label. A real file shows its name, its absolute path as tooltip and a
 * file-system icon. The FilesetListModel empty-list marker shows the configured message in
 * italics. It also recolors the whole JList background, using the error color for the marker and
 * white otherwise, so the list itself signals that it is empty.
 */
package com.mathworks.project.impl.model;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.util.ResolutionUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

public class FilesetListRenderer extends DefaultListCellRenderer.UIResource {
    private String fEmptyListString;

    public FilesetListRenderer(String emptyListString) {
        fEmptyListString = emptyListString;

        setHorizontalTextPosition(SwingConstants.TRAILING);
        // The icon gap is scaled for display resolution from 4 pixels at base scale.
        setIconTextGap(ResolutionUtils.scaleSize(4));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        assert value instanceof File || value instanceof FilesetListModel.SecretFile;
        if (value instanceof FilesetListModel.SecretFile) {
            label.setText(fEmptyListString);
            label.setFont(label.getFont().deriveFont(Font.ITALIC));
            // Colors the list, not only the cell, so the whole list area reads as an error while
            // the marker is shown.
            list.setBackground(ResourceUtils.ERROR_COLOR);

            label.setToolTipText(list.getToolTipText());
        } else {
            File file = (File) value;
            label.setText(file.getName());
            label.setToolTipText(file.getAbsolutePath());
            // The font is reset to plain because DefaultListCellRenderer returns the same label
            // for every row, which may still carry the italic font set for the marker.
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
            label.setIcon(UiFileSystemUtils.getIconEvenIfNonExistent(RealFileSystem.getInstance(), new FileLocation(file),
                    ExplorerExtensionRegistry.getInstance()));
            list.setBackground(Color.WHITE);
        }

        return label;
    }
}

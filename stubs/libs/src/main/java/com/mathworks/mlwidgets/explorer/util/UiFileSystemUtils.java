/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.util): the icon of a file, from the platform, or the look and feel's for a file that does not exist. */
package com.mathworks.mlwidgets.explorer.util;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public final class UiFileSystemUtils {
    private UiFileSystemUtils() {
    }

    public static Icon getIconEvenIfNonExistent(RealFileSystem fileSystem, FileLocation location, ExplorerExtensionRegistry registry) {
        File file = location.toFile();
        Icon icon = null;
        if (file.exists()) {
            icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        }
        if (icon == null) {
            icon = UIManager.getIcon(file.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
        }
        return icon != null ? icon : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}

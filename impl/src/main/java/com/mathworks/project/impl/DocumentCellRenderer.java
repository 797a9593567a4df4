/*
 * Renders list cells for File values as the file's name, or its absolute path when isWide returns
 * true, with an explorer icon and an absolute-path tooltip. Icons are cached per File. A null cell
 * shows one of two placeholder texts, chosen by whether the list model is empty. Any other value
 * keeps the default rendering.
 */
package com.mathworks.project.impl;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class DocumentCellRenderer extends DefaultListCellRenderer {
    private final String fEmptyNullText;
    private final String fNonEmptyNullText;
    /**
     * Icon cache keyed by File; entries stay until flushCache is called, so an icon looked up once
     * is reused even if the file changes on disk.
     */
    private final Map<File, Icon> fCache;

    public DocumentCellRenderer() {
        this("", "");
    }

    public DocumentCellRenderer(String noNullText, String nullText) {
        fEmptyNullText = noNullText;
        fNonEmptyNullText = nullText;
        fCache = new HashMap<>();
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        final Component renderer = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Cleared on every call because the same renderer component is reused for every cell;
        // without this a file cell's tooltip would carry over to later null or non-File cells.
        setToolTipText(null);
        if (value != null && !(value instanceof File)) {
            return renderer;
        }

        if (value != null) {
            final File file = (File)value;
            String text = file.getName();
            if (isWide()) {
                text = file.getAbsolutePath();
            }
            setText(text);

            Icon icon = fCache.get(file);
            if (icon == null) {
                // The lookup works for files that are not on disk, so a missing file still gets an
                // icon and is cached like any other.
                icon = UiFileSystemUtils.getIconEvenIfNonExistent(RealFileSystem.getInstance(),
                                                                  new FileLocation(file),
                                                                  ExplorerExtensionRegistry.getInstance());
                fCache.put(file, icon);
            }
            setIcon(icon);
            setToolTipText(file.getAbsolutePath());
        } else {
            // For a null value the list size picks the text: a model holding 3 entries shows
            // fNonEmptyNullText, and an empty model shows fEmptyNullText.
            setText(list.getModel().getSize() > 0 ? fNonEmptyNullText : fEmptyNullText);
        }
        return renderer;
    }

    public void flushCache() {
        fCache.clear();
    }

    /**
     * Always false here, so cells show bare names; a subclass returns true to show full paths
     * instead.
     */
    public boolean isWide() {
        return false;
    }
}

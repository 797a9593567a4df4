package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.FileSetFilter;

import java.util.List;

/**
 * Variant of FileOrDirWidget that is built from a filter list and a key instead of a parameter.
 */
public class HackedFileWidget extends FileOrDirWidget {

    /**
     * A null filter list makes this a directory widget. No parameter is involved, so no tooltip is
     * installed.
     */
    public HackedFileWidget(final List<FileSetFilter> filters, final String key) {
        super(filters, key);
    }
}

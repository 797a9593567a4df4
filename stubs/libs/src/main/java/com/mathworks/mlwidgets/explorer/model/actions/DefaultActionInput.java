/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model.actions): the entries an action acts on. */
package com.mathworks.mlwidgets.explorer.model.actions;

import com.mathworks.matlab.api.explorer.ActionInput;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class DefaultActionInput implements ActionInput {
    private final List<FileSystemEntry> fSelection;

    /**
     * The existing files among those given.
     */
    public DefaultActionInput(JComponent component, File[] files) {
        fSelection = new ArrayList<FileSystemEntry>();
        for (File file : files) {
            try {
                fSelection.add(RealFileSystem.getInstance().getEntry(new FileLocation(file)));
            } catch (IOException e) {
                // Not on disk: nothing to act on.
            }
        }
    }

    public DefaultActionInput(JComponent component, ExplorerExtensionRegistry registry, List<FileSystemEntry> entries) {
        fSelection = new ArrayList<FileSystemEntry>(entries);
    }

    public List<FileSystemEntry> getSelection() {
        return fSelection;
    }
}

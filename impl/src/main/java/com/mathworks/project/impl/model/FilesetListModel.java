/*
 * Adapts a UIFileset to a Swing ListModel for a JList. When the fileset is empty the model reports
 * one row holding the shared SecretFile marker instead of a file, so a renderer can draw a
 * placeholder. Listeners are told of changes only when filesetContentsChanged is called.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.filesetui.UIFileset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilesetListModel implements ListModel {
    private UIFileset fUIFileset;
    private static final SecretFile SECRET_FILE = new SecretFile();
    private List<ListDataListener> fListeners;

    public FilesetListModel(UIFileset fileset) {
        fUIFileset = fileset;
        fListeners = new ArrayList<ListDataListener>();
    }

    /**
     * Sends each listener a contents-changed event over the range 0 to the current size, so views
     * re-read every row.
     */
    public void filesetContentsChanged() {
        for (ListDataListener listener : fListeners) {
            listener.contentsChanged(new ListDataEvent(this, 0, 0, getSize()));
        }
    }

    public int getSize() {
        if (!fUIFileset.isEmpty()) {
            return fUIFileset.getCurrentCount();
        } else {
            return 1;
        }
    }

    public Object getElementAt(int index) {
        Object returnElement;
        // Covers the empty fileset and indexes past the end: index 0 gives the marker and any
        // other gives null; for example, an empty fileset reports size 1, and row 0 is
        // SECRET_FILE.
        if (fUIFileset.isEmpty() || index >= fUIFileset.getCurrentCount()) {
            if (index == 0) {
                returnElement = SECRET_FILE;
            } else {
                returnElement = null;
            }
        } else {
            Object[] files = fUIFileset.getFiles().toArray();
            files = Arrays.copyOf(files, files.length, File[].class);
            returnElement = ((File[]) files)[index];
        }

        return returnElement;
    }

    public void addListDataListener(ListDataListener listener) {
        fListeners.add(listener);
    }

    public void removeListDataListener(ListDataListener listener) {
        fListeners.remove(listener);
    }

    public static class SecretFile {

    }
}

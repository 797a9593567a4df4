/*
 * Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model.table): watches
 * the entries of one folder. Once a second, on the request queue, it compares the folder with what it
 * saw before and tells the listeners of the entries added, changed or removed.
 */
package com.mathworks.mlwidgets.explorer.model.table;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.FileList;
import com.mathworks.util.Log;
import com.mathworks.util.RequestQueue;
import com.mathworks.widgets.grouptable.ExpansionChangeListener;
import com.mathworks.widgets.grouptable.GroupingTableTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiFileList {
    private static final int POLL_MS = 1000;

    private final RequestQueue fQueue;
    private final FileList fList;
    private final CopyOnWriteArrayList<ExpansionChangeListener<FileSystemEntry>> fListeners =
            new CopyOnWriteArrayList<ExpansionChangeListener<FileSystemEntry>>();
    private Map<FileLocation, Long> fSeen;
    private volatile boolean fClosed;

    /**
     * The stand-in watches every entry of the folder, whatever the flag.
     */
    public UiFileList(RequestQueue queue, FileList list, boolean flag) {
        fQueue = queue;
        fList = list;
        fQueue.add(new Runnable() {
            public void run() {
                poll();
            }
        }, 0);
    }

    public void addListener(ExpansionChangeListener<FileSystemEntry> listener) {
        fListeners.add(listener);
    }

    public void removeListener(ExpansionChangeListener<FileSystemEntry> listener) {
        fListeners.remove(listener);
    }

    public void close() {
        fClosed = true;
    }

    private void poll() {
        if (fClosed) {
            return;
        }
        Map<FileLocation, Long> seen = new HashMap<FileLocation, Long>();
        Map<FileLocation, FileSystemEntry> entries = new HashMap<FileLocation, FileSystemEntry>();
        for (FileSystemEntry entry : fList.getEntries()) {
            File file = entry.getLocation().toFile();
            seen.put(entry.getLocation(), file.lastModified() * 31 + file.length());
            entries.put(entry.getLocation(), entry);
        }
        if (fSeen != null) {
            List<FileSystemEntry> changed = new ArrayList<FileSystemEntry>();
            for (Map.Entry<FileLocation, Long> entry : seen.entrySet()) {
                if (!entry.getValue().equals(fSeen.get(entry.getKey()))) {
                    changed.add(entries.get(entry.getKey()));
                }
            }
            for (final FileLocation location : fSeen.keySet()) {
                if (!seen.containsKey(location)) {
                    changed.add(new RemovedEntry(location));
                }
            }
            if (!changed.isEmpty()) {
                GroupingTableTransaction<FileSystemEntry> transaction = new GroupingTableTransaction<FileSystemEntry>(changed);
                for (ExpansionChangeListener<FileSystemEntry> listener : fListeners) {
                    try {
                        listener.childrenChanged(transaction);
                    } catch (RuntimeException e) {
                        Log.logException(e);
                    }
                }
            }
        }
        fSeen = seen;
        fQueue.add(new Runnable() {
            public void run() {
                poll();
            }
        }, POLL_MS);
    }

    /**
     * An entry that is no longer on disk.
     */
    private static final class RemovedEntry implements FileSystemEntry {
        private final FileLocation fLocation;

        RemovedEntry(FileLocation location) {
            fLocation = location;
        }

        public FileLocation getLocation() {
            return fLocation;
        }

        public boolean isReal() {
            return true;
        }

        public boolean isFolder() {
            return false;
        }

        public String getName() {
            return fLocation.toFile().getName();
        }
    }
}

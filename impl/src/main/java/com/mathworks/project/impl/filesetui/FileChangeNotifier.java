/*
 * Watches the parent directories of every file in a file set and passes each file reported in a
 * listing's childrenChanged transaction to the notify callback. updateLists recomputes the needed
 * directories when the file set fires any property change: it closes listings that are no longer
 * needed and opens a UiFileList on the shared request queue for each new directory. dispose closes
 * every listing and detaches from the file set.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.model.table.UiFileList;
import com.mathworks.mlwidgets.explorer.util.FileSystemUtils;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.RequestQueue;
import com.mathworks.widgets.grouptable.ExpansionChangeListener;
import com.mathworks.widgets.grouptable.GroupingTableTransaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FileChangeNotifier {

    private final FileSetInstance fFileSet;
    private final ParameterRunnable<File> fNotify;
    private final Map<FileLocation, UiFileList> fLists;
    private final ExpansionChangeListener<FileSystemEntry> fListener;
    private final PropertyChangeListener fPropertyChangeListener;
    /**
     * A single queue, named after the file set's definition key, is shared by every directory
     * listing.
     */
    private final RequestQueue fRequestQueue;

    public FileChangeNotifier(final FileSetInstance fileSet,
                              final ParameterRunnable<File> notify) {
        fFileSet = fileSet;
        fNotify = notify;
        fLists = new HashMap<FileLocation, UiFileList>();
        fRequestQueue = new RequestQueue(
                "Deploy Tool File system monitoring request queue for "
                        + fFileSet.getDefinition().getKey());
        fListener = new ExpansionChangeListener<FileSystemEntry>() {
            public void childrenChanged(
                    GroupingTableTransaction<FileSystemEntry> transaction) {
                for (Iterator<GroupingTableTransaction.Element<FileSystemEntry>> iterator = transaction
                        .iterator(); iterator.hasNext();) {
                    GroupingTableTransaction.Element<FileSystemEntry> element = iterator.next();
                    // Each changed entry's location is turned into a File and passed to the
                    // callback, one call per element.
                    fNotify.run(element.getData().getLocation().toFile());
                }
            }

            // Changes in whether a directory has children are ignored.
            public void hasChildrenChanged() {
            }
        };
        
        fPropertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                updateLists();
            }
        };
        fFileSet.addPropertyChangeListener(fPropertyChangeListener);
        // Fills the listings once at construction; later updates come from property changes.
        updateLists();
    }

    /**
     * Synchronized with updateLists, so a property change cannot change fLists while the listings
     * are being closed.
     */
    public synchronized void dispose() {
        for (UiFileList list : fLists.values()) {
            list.close();
        }
        fFileSet.removePropertyChangeListener(fPropertyChangeListener);
    }

    private synchronized void updateLists() {
        // The set removes duplicates, so files in the same directory share one listing: /a/x.m and
        // /a/y.m both need only /a. Files with no parent directory are skipped.
        final Set<FileLocation> requiredDirectories = new HashSet<FileLocation>();
        for (File file : fFileSet.getFiles()) {
            if (file.getParentFile() != null) {
                requiredDirectories.add(new FileLocation(file.getParentFile()));
            }
        }
        for (Iterator<Map.Entry<FileLocation, UiFileList>> iterator = fLists.entrySet()
                .iterator(); iterator.hasNext();) {
            Map.Entry<FileLocation, UiFileList> entry = iterator.next();
            if (!requiredDirectories.contains(entry.getKey())) {
                // Removing through the iterator avoids a concurrent modification error. The
                // listener is detached before the listing is closed.
                iterator.remove();
                entry.getValue().removeListener(fListener);
                entry.getValue().close();
            }
        }
        for (FileLocation location : requiredDirectories) {
            if (!fLists.containsKey(location)) {
                UiFileList list = new UiFileList(fRequestQueue,
                        FileSystemUtils.getNonStrictList(RealFileSystem.getInstance(),
                                location), true);
                // New listings get the shared listener before they are stored, so their first
                // changes are reported.
                list.addListener(fListener);
                fLists.put(location, list);
            }
        }
    }
}

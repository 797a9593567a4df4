/*
 * Shows a fileset's files as a selectable list in a toolstrip section, lets subclasses decide
 * whether selection is allowed, and passes change notifications to registered listeners.
 * Subclasses supply the button, the list and the empty-files text. They must call setFileSet
 * before any code reaches getListModelListeningToChanges, readyForPackage or dispose, since these
 * read the stored fileset. setUpToolstripFileList must run before getFirstFileName, enableAction
 * or getEntryPointList touch the list.
 */
package com.mathworks.project.impl.desktop.toolstrip;

import com.mathworks.project.impl.desktop.ToolstripProjectClient;
import com.mathworks.project.impl.desktop.UIListFileset;
import com.mathworks.project.impl.filesetui.UIFilesetChangeListener;
import com.mathworks.project.impl.model.AnalyzableFileset;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.FilesetListModel;
import com.mathworks.toolstrip.components.TSButton;
import com.mathworks.toolstrip.components.TSList;
import com.mathworks.toolstrip.sections.FlowToolstripSection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractFilesetToolstripSection extends FlowToolstripSection implements ProjectToolstripSection, UIFilesetChangeListener, UIListFileset {

    private Configuration fConfig;
    private TSList fEntryPointList;
    private List<ChangeListener> fChangeListeners;
    private ToolstripProjectClient fClient;
    private AnalyzableFileset fFileset;

    public AbstractFilesetToolstripSection(ToolstripProjectClient client, Configuration fs, String title, String helpToken) {
        super(title, helpToken, -4);
        fClient = client;
        fConfig = fs;
        fChangeListeners = new ArrayList<ChangeListener>();
    }

    /**
     * Each call builds a new model over the current fileset and adds a listener that refreshes it
     * whenever fireChangeListeners runs. Only dispose removes these listeners, so repeated calls
     * keep adding them.
     */
    protected ListModel getListModelListeningToChanges() {
        final FilesetListModel model = new FilesetListModel(fFileset);
        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                model.filesetContentsChanged();
            }
        });
        return model;
    }

    protected void setUpToolstripFileList() {
        fEntryPointList = createTargetSpecificToolstripFileList();
        // Selection is blocked by overriding only setSelectionInterval, which becomes a no-op
        // while allowSelection is false; other selection-model methods keep their default
        // behaviour.
        fEntryPointList.setSelectionModel(new DefaultListSelectionModel() {
            public void setSelectionInterval(int index0, int index1) {
                if (allowSelection()) {
                    super.setSelectionInterval(index0, index1);
                }
            }
        });
    }
    
    protected abstract boolean allowSelection();

    /**
     * Listeners are notified in the order they were added, each with a fresh event whose source is
     * this section.
     */
    protected void fireChangeListeners() {
        for (ChangeListener l : fChangeListeners) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Takes the list's first element and strips its last extension, so "main.m" gives "main" and
     * "a.b.m" gives "a.b". The result is null when there is no dot or the element is null, and
     * ".m" gives an empty string.
     */
    protected String getFirstFileName() {
        File firstFile = (File) fEntryPointList.getModel().getElementAt(0);
        String fileName = null;
        if (firstFile != null && firstFile.getName().lastIndexOf('.') != -1) {
            fileName = firstFile.getName().substring(0, firstFile.getName().lastIndexOf('.'));
        }
        return fileName;
    }

    public AnalyzableFileset getFileSet() {
        return fFileset;
    }

    protected void setFileSet(AnalyzableFileset fileset){
        fFileset = fileset;
    }

    abstract public TSButton getButton();

    abstract protected TSList createTargetSpecificToolstripFileList();

    abstract protected String getEmptyFilesString();

    /**
     * The button and the list are switched on or off together.
     */
    @Override
    public void enableAction(boolean enabled){
        getButton().setEnabled(enabled);
        getEntryPointList().setEnabled(enabled);
    }

    protected TSList getEntryPointList() {
        return fEntryPointList;
    }

    /**
     * Readiness means the fileset currently holds at least one file; a count of zero gives false.
     */
    @Override
    public boolean readyForPackage() {
        return getFileSet().getCurrentCount() > 0;
    }

    @Override
    public void addChangeListener(ChangeListener changeListener) {
        fChangeListeners.add(changeListener);
    }

    /**
     * Empties the listener list before disposing the fileset, so later fireChangeListeners calls
     * reach no one.
     */
    public void dispose() {
        fChangeListeners.clear();
        fFileset.dispose();
    }

    public Configuration getConfiguration() {
        return fConfig;
    }

    public ToolstripProjectClient getClient() {
        return fClient;
    }
}

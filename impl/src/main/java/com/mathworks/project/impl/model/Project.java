/*
 * Holds a project's file, icon, random UUID and its Configuration. Listener registration is
 * forwarded to both this object's own PropertyChangeSupport and the configuration. getXslInput
 * builds the XSL input from the project through ProjectManager and caches it, and a listener added
 * on first use clears that cache on any configuration change. addMatlabChangeCallback collects
 * MATLAB function calls that a RequestFilter runs after configuration changes. setConfiguration is
 * asserted to run only once, and it must run before setFile, getXslInput, the listener methods or
 * addMatlabChangeCallback, because they all use fConfiguration.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.Matlab;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.plugin.LazyIcon;
import com.mathworks.util.RequestFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

/**
 * Model class.
 */
public final class Project {
    
    private File fFile;
    private Configuration fConfiguration;
    private XmlReader fXslInput;
    private final PropertyChangeSupport fPropertySupport;
    private final List<MatlabChangeCallback> fMatlabChangeCallbacks;
    private final Object fXslInputLock;
    private PropertyChangeListener fListener;
    private RequestFilter fMatlabChangeRequestFilter;
    private final String fUuid;
    private Icon fIcon;
    /**
     * Counter raised by every computation and every invalidation of the cached XSL input;
     * getXslInput compares it to decide whether its result may be stored.
     */
    private int fXslInputStateId;
    
    /**
     * A MATLAB function name with its arguments; the array is cloned when stored and again on each
     * read, so outside edits to either array do not reach the stored one.
     */
    private static class MatlabChangeCallback {
        private final String fFunction;
        private final Object[] fArguments;
        
        MatlabChangeCallback(String function, Object[] arguments) {
            fFunction = function;
            fArguments = arguments.clone();
        }

        public String getFunction() {
            return fFunction;
        }

        public Object[] getArguments() {
            return fArguments.clone();
        }
    }
    
    Project(File file, Icon icon) {
        fFile = file;
        fUuid = UUID.randomUUID().toString();
        fMatlabChangeCallbacks = new LinkedList<MatlabChangeCallback>();
        // Without an explicit icon, one is derived from the file.
        fIcon = (icon != null) ? icon : LazyIcon.forFile(file);
        fXslInputLock = new Object();
        fPropertySupport = new PropertyChangeSupport(this);
    }
    
    public static final String FILE_PROPERTY = "file";
    /**
     * Replaces the file and re-derives the icon, then gives the configuration a name and file
     * based on the new file. Only after that is FILE_PROPERTY fired with the old and new file.
     */
    public void setFile(File file) {
        File oldFile = fFile;
        fFile = file;
        fIcon = LazyIcon.forFile(file);

        // If we changed our file, make sure the configuration knows too
        fConfiguration.setName(ProjectManager.getConfigurationName(fFile));
        fConfiguration.setFile(fFile);
        fPropertySupport.firePropertyChange(FILE_PROPERTY, oldFile, fFile);
    }

    public String getUuid() {
        return fUuid;
    }
    
    /**
     * Get the XSL input associated with this configuration.  This value is
     * cached; the cache is invalidated whenever the configuration changes.
     * 
     * Access to the cache is synchronized on the fXslInputLock.
     */
    public XmlReader getXslInput() {
        // Each computation and each invalidation takes a new state id. A result is stored in the
        // cache only if no later computation or invalidation has started.
        int theStateId ;
        synchronized (fXslInputLock) {
            if (fXslInput != null) return fXslInput;

            // The invalidating listener is registered once, on the first call that finds no cached
            // value.
            if (fListener == null) {
                fListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        synchronized (fXslInputLock) {
                            fXslInput = null;
                            ++fXslInputStateId;
                        }
                    }
                };
                fConfiguration.addPropertyChangeListener(fListener);
            }
            
            theStateId = ++fXslInputStateId;
        }
        // Runs outside the lock, so other threads can read or invalidate the cache meanwhile; two
        // callers may compute at once.
        XmlReader xslInput = ProjectManager.configurationToXslInput(this);
        synchronized (fXslInputLock) {
            // Example: a call takes id 1 and starts computing, then a configuration change clears
            // the cache and raises the id to 2; 1 does not match 2, so the stale result is
            // returned but not cached.
            if (theStateId == fXslInputStateId) fXslInput = xslInput;
        }
        return xslInput;
    }
    
    /**
     * Never computes: returns null when nothing is cached or the cache was just invalidated.
     */
    public XmlReader getXslInputIfCached() {
        synchronized (fXslInputLock) {
            return fXslInput;
        }
    }
    
    public File getFile() {
        return fFile;
    }
    
    public Icon getIcon() {
        return fIcon;
    }
    
    public void setConfiguration(Configuration configuration) {
        // Setting the configuration also passes this project's file to it.
        assert fConfiguration == null;
        fConfiguration = configuration;
        fConfiguration.setFile(fFile);
    }
    
    public Configuration getConfiguration() {
        return fConfiguration;
    }
    
    /**
     * The listener then hears both FILE_PROPERTY events from this project and every configuration
     * property change; removal undoes both registrations.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        fPropertySupport.addPropertyChangeListener(listener);
        fConfiguration.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        fPropertySupport.removePropertyChangeListener(listener);
        fConfiguration.removePropertyChangeListener(listener);
    }
    
    /**
     * Every call appends a callback. Only the first call creates the RequestFilter around the
     * command below, with the value 400, and adds a configuration listener that calls request() on
     * each change.
     */
    public void addMatlabChangeCallback(String function, Object... arguments) {
        fMatlabChangeCallbacks.add(new MatlabChangeCallback(function, arguments));
        if (fMatlabChangeRequestFilter == null) {
            Runnable command = new Runnable() {
                @Override
                public void run() {
                    // Loops over a snapshot of the list, so callbacks added while this runs do not
                    // affect the loop; each gets a fresh copy of its arguments.
                    for (MatlabChangeCallback callback : new ArrayList<MatlabChangeCallback>(fMatlabChangeCallbacks)) {
                        new Matlab().fevalConsoleOutput(callback.getFunction(), callback.getArguments());
                    }
                }
            };
            fMatlabChangeRequestFilter = new RequestFilter(command, 400);
            fConfiguration.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    fMatlabChangeRequestFilter.request();
                }
            });
        }
    }
    
    public static final String FILE_EXTENSION = ".prj";
}

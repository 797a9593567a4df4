package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.SaveHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;

/**
 * Tracks a project's resource folder, named after the project file and placed beside it, plus the
 * param keys managed there. Listeners are told whenever the folder location is reset.
 */
public class ResourceManager {

    /**
     * For example, project "app.prj" uses the folder "app_resources".
     */
    public static final String RESOURCES = "_resources";
    
    private Configuration fConfig;
    /**
     * Null until refreshResourceDirectory runs; createResourceDirectory and getResource rely on it
     * being set.
     */
    private File fResourceDirectory;
    private Set<ChangeListener> fChangeListeners = new HashSet<ChangeListener>();
    private Set<String> fParamKeys = new HashSet<String>();
    private SaveHandler fSaveHandler;
    
    public ResourceManager(Configuration config) {
        fConfig = config;
    }

    public void addListener(ChangeListener l) {
        fChangeListeners.add(l);
    }
    
    public void removeListener(ChangeListener l) {
        fChangeListeners.remove(l);
    }
  
    private void changeEvent() {
        for (ChangeListener l : fChangeListeners) {
            l.stateChanged(new ChangeEvent(this));
        }
    }
    
    public void addParam(String paramName) {
        if (paramName != null) {
            fParamKeys.add(paramName);
        }
    }
    
    public void removeParam(String paramName) {
        if (paramName != null) {
            fParamKeys.remove(paramName);
        }
    }
    
    public boolean isManaged(String paramName) {
       return paramName != null && fParamKeys.contains(paramName);
    }
    
    
    /**Returns the managed resource directory. The directory may not exist in the filesystem until created by the createResourceDirectory() method.**/
    public synchronized File getResourceDirectory() {
        return fResourceDirectory;
    }
    
    /**If needed saves the project and renames the resource folder according to the project filename, then creates.**/
    public synchronized boolean createResourceDirectory() {
        
        //If the project file doesn't exist yet, save it
        if (!fConfig.getProject().getFile().exists()) {
            // With auto-save disabled, a declined save-as aborts; with no save handler, the method
            // continues without saving.
            if (fConfig.getTarget().isAutoSaveDisabled()) {
                if (fSaveHandler != null) {
                    if (!fSaveHandler.saveAsOperation()) {
                        return false; 
                    }
                } 
            } else { 
                ProjectManager.installAutoSave(fConfig.getProject());
                ProjectManager.forceSave(fConfig.getProject());
            }
        }
        
        //Check if the names of the project and resource folder do not match
        if (!fResourceDirectory.getName().substring(0, fResourceDirectory.getName().indexOf(RESOURCES))
                .equals(getProjectNameFromFile())) {
            // A failed rename is only printed, and creation is still attempted at the current
            // location.
            try {
                refreshResourceDirectory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Returns false if the folder already exists or its parent is missing.
        return getResourceDirectory().mkdir();
    }
    
    /**
     * Matches the folder to the current project name. It copies when auto-save is disabled,
     * keeping the old folder, and renames otherwise; a failed rename throws. Listeners are
     * notified even if nothing had to move.
     */
    public synchronized void refreshResourceDirectory() throws IOException {
        File projectFile = fConfig.getProject().getFile();
        String projectName = getProjectNameFromFile();
        File newProjResourceDir = new File(projectFile.getParent(), projectName + RESOURCES);

        if (fResourceDirectory != null && fResourceDirectory.exists() &&
                !fResourceDirectory.getName().equals(newProjResourceDir.getName())) {
            if (fConfig.getTarget().isAutoSaveDisabled()) {
                FileUtils.copyDirectory(fResourceDirectory, newProjResourceDir);
            } else {
                if (!fResourceDirectory.renameTo(newProjResourceDir)) {
                    throw new IOException("Could not rename " + fResourceDirectory + " to " + newProjResourceDir);
                }
            }
        }

        fResourceDirectory = newProjResourceDir;
        changeEvent();
    }

    /**
     * Strips the last extension only when ".prj" occurs in the name: "a.prj" gives "a",
     * "a.prj.bak" gives "a.prj", and "a.txt" stays "a.txt".
     */
    private String getProjectNameFromFile() {
        String projectName = fConfig.getProject().getFile().getName();
        if (projectName.indexOf(".prj") != -1) {
            projectName = projectName.substring(0, projectName.lastIndexOf('.'));
        }
        return projectName;
    }

    public void setSaveHandler(SaveHandler saveHandler) {
        fSaveHandler = saveHandler;
    }

    public synchronized File getResource(String tag) {
        return new File(fResourceDirectory, tag);
    }
}

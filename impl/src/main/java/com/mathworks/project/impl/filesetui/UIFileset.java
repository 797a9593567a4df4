/*
 * Extends Fileset with what an editor needs: adding and removing user-chosen files, validation,
 * and registering UIFilesetChangeListener objects. DefaultFileSetEditor calls addUserInput and
 * removeUserInput, reads getFiles, and registers itself as a listener so it rebuilds its list on
 * each change event.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Fileset;
import com.mathworks.project.impl.model.FilesetChangedEvent;
import com.mathworks.project.impl.model.FilesetValidator;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * The UIFileset interface provides extra functionality required to manage the UI side of a fileset.
 */

public interface UIFileset extends Fileset
{

    public void fireDataChangedUIListeners(FilesetChangedEvent event);

    public void setValidator(FilesetValidator validator);

    public void addUserInput(Set<File> data);
    
    public void addUserInput(File data);

    public void validateFiles();

    public void removeUserInput(Collection<File> files);

    public void removeUserInput(File file);

    public void removeNonexistentFile(File file);
    
    public void addUIFilesetChangeListener(UIFilesetChangeListener listener);
    
    public void dispose();

    public FileSetInstance getEditableFileSetInstance();

}

package com.mathworks.project.impl.model;

import java.io.File;
import java.util.Set;

/**
 * Default implementation of UIFileset that wraps a FileSetInstance.
 */
public class DefaultUIFileset extends AbstractUIFilesetImplementation {
    private FileSetInstance fFileSetInstance;
    
    /**
     * Constructs a default ui Fileset directly from a FileSetInstance.
     * 
     * @param fsi FileSetInstance to wrap for this category ui view.
     */
    public DefaultUIFileset(final FileSetInstance fsi) {
        fFileSetInstance = fsi;
        
        // Registers the wrapped instance with the base class's file-change notification.
        addFileChangeNotifier(fFileSetInstance);        
    }
    
    @Override
    public Set<File> getFiles() {
        // Returns the wrapped instance's set as it is; no copy is made here.
        return fFileSetInstance.getFiles();
    }

    @Override
    public FileSetInstance getEditableFileSetInstance() {
        // do not provide any implementation-specific methods in this implementation
        // of AbstractUIFilesetImplementation
        return fFileSetInstance;
    }
    
}

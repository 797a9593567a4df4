package com.mathworks.project.impl.model;

import java.beans.PropertyChangeListener;

/**
 *The FileSetContainer is a container for a FileSetInstance and a DepfunStrategy used to calculate the Dependencies for
 * a FileSet.
 */
public class FileSetContainer {
    private FileSetInstance fileSetInstance;
    private DepfunStrategy depfunStrategy;
    PropertyChangeListener propertyChangeListener;

    /**
     * The strategy receives the instance before it creates its listener, and that listener is
     * registered on the same instance; dispose must be called to detach it.
     */
    public FileSetContainer(FileSetInstance fileSetInstance, DepfunStrategy depfunStrategy) {
        depfunStrategy.setFileSetInstance(fileSetInstance);
        this.fileSetInstance = fileSetInstance;
        this.depfunStrategy = depfunStrategy;
        propertyChangeListener = this.depfunStrategy.getPropertyChangeListener();
        this.fileSetInstance.addPropertyChangeListener(propertyChangeListener);
    }

    private void removeListener() {
        fileSetInstance.removePropertyChangeListener(propertyChangeListener);
    }

    public void dispose() {
        removeListener();
    }

}

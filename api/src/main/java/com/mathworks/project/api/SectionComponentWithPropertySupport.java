package com.mathworks.project.api;

import java.beans.PropertyChangeListener;

/**
 * A section component that supplies its header tool tip and tells of changes to it.
 */
public interface SectionComponentWithPropertySupport {
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    String getHeaderToolTipText();
}

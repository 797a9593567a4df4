/*
 * Describes one panel section: key, display name, implementation class name, file-set and
 * param-set keys, attributes for visibility and help key, and an ordered list of param keys.
 * Everything is fixed at construction except the show-links flag.
 */
package com.mathworks.project.impl.model;

import java.util.ArrayList;
import java.util.List;

/**
 *  This is the definition for a panel section.
 */
public final class ProjectSectionDefinition {
    
    private final String fKey;
    private final String fName;
    private final DynamicTargetAttribute fVisible;
    private final DynamicTargetAttribute fHelpKey;
    private final String fImplementationClassName;
    private final String fFileSetKey;
    private final String fParamSetKey;
    private final List<String> fParamKeys;
    /**
     * Starts as true and is the only field that can change after construction, through
     * showLinks(boolean).
     */
    private boolean fShowLinks = true;
    
    public ProjectSectionDefinition(String key, String name,
                                    String implementationClassName,
                                    String fileSetKey, String paramSetKey,
                                    DynamicTargetAttribute visible,
                                    DynamicTargetAttribute helpKey,
                                    List<String> paramKeys)
    {
        fKey = key;
        fName = name;
        fVisible = visible;
        fHelpKey = helpKey;
        fImplementationClassName = implementationClassName;
        fFileSetKey = fileSetKey;
        fParamSetKey = paramSetKey;
        // A null list becomes an empty one; any other list is copied, so later edits by the caller
        // do not reach this definition.
        fParamKeys = (paramKeys == null) ? 
            new ArrayList<String>() : new ArrayList<String>(paramKeys);
    }

    public DynamicTargetAttribute getVisibleAttribute() {
        return fVisible;
    }
    
    public DynamicTargetAttribute getHelpKey() {
        return fHelpKey;
    }

    public String getKey() {
        return fKey;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getImplementationClassName() {
        return fImplementationClassName;
    }
    
    public String getFileSetKey() {
        return fFileSetKey;
    }
    
    public String getParamSetKey() {
        return fParamSetKey;
    }

    /**
     * Returns a copy; changing it leaves the definition as it was.
     */
    public List<String> getParamKeys() {
        return new ArrayList<String>(fParamKeys);
    }
    
    /**
     * Setter and getter share the name showLinks and differ only by parameter.
     */
    public void showLinks(boolean showLinks) {
        fShowLinks = showLinks;
    }
    
    public boolean showLinks() {
        return fShowLinks;
    }
}

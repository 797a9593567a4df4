/*
 * Holds a tab's key, display name, implementation class name, package-script flag and ordered
 * section definitions. All of these are set at construction and exposed read-only, with the
 * section list handed out as copies.
 */
package com.mathworks.project.impl.model;

import java.util.ArrayList;
import java.util.List;

/**
 *  This is the definition for the model half of a tab.  It contains the key,
 *  the name and the name of the class that implements the tab, along with
 *  the sections of the tab.
 */
public final class ProjectTabDefinition {
    
    private final String fKey;
    private final String fName;
    private final String fImplementationClassName;
    private final boolean fRequiresPackageScript;
    private final List<ProjectSectionDefinition> fSections;
    
    public ProjectTabDefinition(String key, String name,
                              String implementationClassName,
                              boolean requiresPackageScript)
    {
        // Delegates with an empty section list, so a tab without sections still meets the non-null
        // rule below.
        this(key, name, implementationClassName, requiresPackageScript,
             new ArrayList<ProjectSectionDefinition>(0));
    }
    
    public ProjectTabDefinition(String key, String name,
                              String implementationClassName,
                              boolean requiresPackageScript,
                              List<ProjectSectionDefinition> sections)
    {
        // These checks run only with assertions enabled; otherwise a null sections list fails in
        // the copy below with a NullPointerException.
        assert key != null;
        assert name != null;
        assert implementationClassName != null;
        assert sections != null;
        fKey = key;
        fName = name;
        fImplementationClassName = implementationClassName;
        fRequiresPackageScript = requiresPackageScript;
        // Copied so that later edits to the caller's list do not change this tab.
        fSections = new ArrayList<ProjectSectionDefinition>(sections);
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
    
    public boolean requiresPackageScript() {
        return fRequiresPackageScript;
    }
    
    @Override
    public String toString() { return fKey; }

    /**
     * Returns a new list each time; adding or removing entries does not affect the tab.
     */
    public List<ProjectSectionDefinition> getSections() {
        return new ArrayList<ProjectSectionDefinition>(fSections);
    }
    
}

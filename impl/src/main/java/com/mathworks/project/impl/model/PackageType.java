package com.mathworks.project.impl.model;

import com.mathworks.mwswing.FilePatternFilter;

/**
 * Representation of a project's package type.
 */
public final class PackageType implements FilePatternFilter {
    private final String fKey;
    private final String fName;
    private final String fExtension;
    private final DynamicTargetAttribute fEnabled;
    
    /**
     * Create a new package type instance.
     * 
     * @param key The unique identifier of this type as specified in the target's XML.
     * @param name The name of the package type as displayed to the user.
     * @param extension The file extension associated with this package type.
     */
    public PackageType(String key, String name, String extension, DynamicTargetAttribute enabled) {
        // key, name and extension must be non-null and non-empty. enabled may be null.
        if((key == null) || (key.length() == 0)) {
            throw new IllegalArgumentException("The key cannot be null or empty");
        }
        else if((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("The name cannot be null or empty");
        }
        else if((extension == null) || (extension.length() == 0)) {
            throw new IllegalArgumentException("The extension cannot be null or empty");
        }
        
        fKey = key;
        fName = name;
        // A leading dot is added if missing, so "zip" and ".zip" both become ".zip".
        fExtension = (!extension.startsWith(".") ? "." : "") + extension;
        fEnabled = enabled;
    }
    
    public String getKey() {
        return fKey;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getExtension() {
        return fExtension;
    }
    
    // FilePatternFilter methods.
    
    @Override
    public String getDescription() {
        // For example, name "Archive" with extension ".zip" gives "Archive (*.zip)".
        return fName + " (*" + fExtension + ")";
    }

    @Override
    public String[] getPatterns() {
        return new String[] {"*" + fExtension};
    }
    
    public boolean isEnabled(Project project) {
    	// A null attribute means always enabled. Otherwise the attribute is evaluated against the
    	// project's current XSL input on every call.
    	return fEnabled == null
    		|| fEnabled.evaluateBoolean(new XslInput(project.getXslInput()));
    }
}

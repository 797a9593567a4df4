/*
 * Defines a special file a project may hold: key, name, description, help topic, preference panel
 * name, candidate location expressions, and the reference modes usable on the current platform.
 * getLocation evaluates the candidate expressions in order against the project's XSL input and
 * turns the results into files.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  A Project may contain certain "special files".  This class contains the
 *  definition of such files.
 */
public final class SpecialFile {
    
    private final String fKey;
    private final String fName;
    private final String fDescription;
    private final List<DynamicTargetAttribute> fPossibleLocations;
    private final List<FileReferenceMode> fSupportedReferenceModes;
    private final String fLocationPreferencePanelName;
    private final String fHelpTopicKey;
    
    public SpecialFile(String key, String name, String desc, String helpTopicKey,
                       String locPrefPanelName, List<DynamicTargetAttribute> possibleLocationExprs,
                       List<FileReferenceMode> referenceModes) {
        fKey = key;
        fName = name;
        fHelpTopicKey = helpTopicKey;
        fLocationPreferencePanelName = locPrefPanelName;
        // Copied so the caller's list cannot change the candidates; a null list throws here.
        fPossibleLocations = new ArrayList<DynamicTargetAttribute>(possibleLocationExprs);
        fSupportedReferenceModes = new ArrayList<FileReferenceMode>();
        // Modes not supported on the current platform are dropped now, so
        // getSupportedReferenceModes never returns them.
        for (FileReferenceMode mode : referenceModes) {
            if (mode.isSupportedOnCurrentPlatform()) {
                fSupportedReferenceModes.add(mode);
            }
        }
        fDescription = desc;
    }

    public String getKey() {
        return fKey;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getDescription() {
        return fDescription;
    }
    
    public String getHelpTopicKey() {
        return fHelpTopicKey;
    }
    
    public String getLocationPreferencePanelName() {
        return fLocationPreferencePanelName;
    }
    
    public List<DynamicTargetAttribute> getLocationGenerators() {
        return new ArrayList<DynamicTargetAttribute>(fPossibleLocations);
    }
    
    /**
     * The first expression that yields non-blank text naming an existing file wins. If none
     * exists, the file from the last non-blank expression is returned, or null if all were blank
     * or null. Example: candidates A and B, A missing on disk, B also missing, returns B's file;
     * if A exists, A is returned and B is never evaluated.
     */
    public File getLocation(XmlReader xslInput) {
        File file = null;
        for (DynamicTargetAttribute attr : fPossibleLocations) {
            String expr = attr.evaluateString(new XslInput(xslInput));
            // Null or whitespace-only results are skipped and do not replace an earlier candidate.
            if (expr != null && expr.trim().length() > 0) {
                file = ProjectManager.relativeLocationToFile(expr);
                if (file.exists()) return file;
            }
        }
        return file;
    }
    
    public List<FileReferenceMode> getSupportedReferenceModes() {
        return new ArrayList<FileReferenceMode>(fSupportedReferenceModes);
    }
}

/*
 * Describes one kind of project: its target, key, display name, icon, description, template
 * project and the license names it needs. The license name set is copied when the object is built
 * and again on each call to getLicenseNames. Because of this, neither the caller's original set
 * nor a returned set can change what is stored. toString gives the display name, not the key.
 */
package com.mathworks.project.impl.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

public final class ProjectType implements LicensedObject {
    private final Target fTarget;
    private final String fDescription;
    private final String fKey;
    private final String fName;
    private final Project fTemplate;
    private final Icon fIcon;
    private final Set<String> fLicenseNames;

    public ProjectType(Target target,
                       String key,
                       String name,
                       final Icon icon,
                       final String description,
                       final Project template,
                       final Set<String> licenseNames) {
        this.fKey = key;
        // Copying the set means later changes to the caller's set do not reach this object. A null
        // set throws NullPointerException from the HashSet constructor.
        fLicenseNames = new HashSet<String>(licenseNames);
        fTarget = target;
        fName = name;
        fDescription = description;
        fIcon = icon;
        fTemplate = template;
    }

    public String getKey() {
        return fKey;
    }

    public Set<String> getLicenseNames() {
        // Each call returns a new copy, so changes to it do not reach the stored set.
        return new HashSet<String>(fLicenseNames);
    }

    public Icon getIcon() {
        return fIcon;
    }

    public String getName() {
        return fName;
    }

    public String getDescription() {
        return fDescription;
    }

    public Project getTemplate() {
        return fTemplate;
    }

    public Target getTarget() {
        return fTarget;
    }

    public String toString() {
        // The display name is returned rather than the key.
        return fName;
    }
}

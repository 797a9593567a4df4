/*
 * Contract for converting project XML between versions: canConvert decides from origin and target
 * versions, product number and project IRI whether convert applies, and isBackupProjects reports a
 * backup flag.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;

public interface ProjectVersionSupport {

    XmlReader convert(XmlReader projectReader, String originVersion, String targetVersion);

    boolean canConvert(String originVersion, String targetVersion, String productNumber, String projectIRI);

    boolean canConvert(String originVersion, String targetVersion, String productNumber, String projectIRI, boolean isMATLABStarting);

    boolean isBackupProjects(); 
}

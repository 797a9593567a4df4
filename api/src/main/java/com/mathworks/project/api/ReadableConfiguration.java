/*
 * Read access to a configuration's target key, its file sets by key, params by key as a string,
 * string list, file or XML reader, and the whole configuration as XML.
 */
package com.mathworks.project.api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Read-only view of a project configuration.
 */
public interface ReadableConfiguration {
    String getTargetKey();

    ReadableFileSet getFileSet(String key);

    Set<String> getFileSetKeys();

    String getParamAsString(String key);

    List<String> getParamAsStringList(String key);

    File getParamAsFile(String key);

    /**
     * Reading the param as XML can fail with IOException.
     */
    XmlReader getParamReader(String key) throws IOException;

    String getXML();
}

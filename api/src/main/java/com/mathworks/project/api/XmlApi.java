/*
 * Holds one installable XML implementation: install must run before getInstance, which then parses
 * XML strings or files into readers, or creates writers for a named root tag.
 */
package com.mathworks.project.api;

import java.io.File;
import java.io.IOException;

public abstract class XmlApi {
    private static XmlApi sInstance;

    public static XmlApi getInstance() {
        // Throws until install has run, and again if install was given null.
        if (sInstance == null) {
            throw new IllegalStateException("The XmlApi implementation has not been installed.");
        }
        return sInstance;
    }

    public static void install(XmlApi xmlApi) {
        sInstance = xmlApi;
    }

    public abstract XmlReader read(String xmlString) throws IOException;
    public abstract XmlReader read(File xmlFile) throws IOException;
    public abstract XmlWriter create(String rootTagName);
    public abstract XmlWriter create(String rootTagName, String namespaceUri, String namespace);
}

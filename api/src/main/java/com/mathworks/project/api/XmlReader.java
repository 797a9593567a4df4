package com.mathworks.project.api;

import java.util.Map;

/**
 * Read-only view of an XML element. A search that finds nothing returns an absent reader, never null.
 */
public interface XmlReader {
    String readText();

    String readText(String childName);

    String[] readTextList(String childName);

    Map<String, String> readAttributes();

    String readAttribute(String name);

    /**
     * Visits the child elements with the given names, or every child element when no name is given.
     */
    void loop(XmlLooper looper, String... childNames);

    XmlReader getChild();

    XmlReader getChild(String... childNames);

    XmlReader next();

    XmlReader getParent();

    boolean isPresent();

    String getCurrentElementName();

    XmlReader getCurrentSubtree();

    String getXML();
}

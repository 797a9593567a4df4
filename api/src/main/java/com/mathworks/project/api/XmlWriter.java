package com.mathworks.project.api;

/**
 * Builds an XML document; the writing methods return a writer so calls can be chained.
 */
public interface XmlWriter {
    XmlWriter writeXML(String xml);

    XmlWriter writeText(Object text);

    /**
     * Writes one child element named tag for each value.
     */
    XmlWriter writeText(String tag, Object... values);

    XmlWriter createElement(String tag);

    XmlWriter createElement(String tag, String namespacePrefix, String namespaceUri);

    XmlWriter writeAttribute(String name, Object value);

    XmlWriter getParent();

    /**
     * The whole document, from the root.
     */
    String getXML();
}

/*
 * Stand-in for the maker's library: an element of a parsed XML document: its tag name, attributes and
 * child elements.
 */
package com.mathworks.mwswing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleElement {

    private final String fTagName;
    private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();
    private final List<SimpleElement> fChildElements = new ArrayList<SimpleElement>();

    SimpleElement(String tagName) {
        fTagName = tagName;
    }

    public String getTagName() {
        return fTagName;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return fAttributes.get(name);
    }

    public List<SimpleElement> getChildElements() {
        return Collections.unmodifiableList(fChildElements);
    }

    void setAttribute(String name, String value) {
        fAttributes.put(name, value);
    }

    void addChildElement(SimpleElement child) {
        fChildElements.add(child);
    }
}

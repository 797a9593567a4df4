/*
 * Stand-in for the host program's desktop (com.mathworks.widgets.desk): the layout of a toolbar, the
 * keys of the items it shows in order. Saved as XML: <toolbar><item key="..."/>...</toolbar>.
 */
package com.mathworks.widgets.desk;

import com.mathworks.mwswing.SimpleElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DTToolBarConfiguration {
    private static final String ROOT = "toolbar";
    private static final String ITEM = "item";
    private static final String KEY = "key";

    private final List<String> fKeys;

    public DTToolBarConfiguration(List<String> keys) {
        fKeys = new ArrayList<String>(keys);
    }

    /**
     * The layout saved in the element.
     */
    public DTToolBarConfiguration(SimpleElement root) {
        fKeys = new ArrayList<String>();
        for (SimpleElement child : root.getChildElements()) {
            if (ITEM.equals(child.getTagName()) && child.getAttribute(KEY) != null) {
                fKeys.add(child.getAttribute(KEY));
            }
        }
    }

    List<String> getKeys() {
        return new ArrayList<String>(fKeys);
    }

    public Element toXML(Document document, Object context) {
        Element root = document.createElement(ROOT);
        for (String key : fKeys) {
            Element item = document.createElement(ITEM);
            item.setAttribute(KEY, key);
            root.appendChild(item);
        }
        return root;
    }
}

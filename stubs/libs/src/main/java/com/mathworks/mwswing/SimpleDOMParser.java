/*
 * Stand-in for the maker's library: reads an XML document, with the JDK's parser, into SimpleElements.
 */
package com.mathworks.mwswing;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleDOMParser {

    /**
     * The document's root element.
     */
    public SimpleElement parse(Reader reader) throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            return convert(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    private static SimpleElement convert(Element element) {
        final SimpleElement result = new SimpleElement(element.getTagName());
        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attribute = (Attr) attributes.item(i);
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        final NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child instanceof Element) {
                result.addChildElement(convert((Element) child));
            }
        }
        return result;
    }
}

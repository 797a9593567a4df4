package com.mathworks.project.impl.model;

import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.XmlReader;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Holds XML text and parses it into a DOM only when first asked.
 */
public final class XslInput {
    private final String fText;
    private Document fDocument;
    private ReadableConfiguration fData;

    /**
     * The graph is the one the input text was written from; the configuration is what Java
     * attributes read.
     */
    public XslInput(final Configuration data, final VariableGraph graph, final XmlReader input) {
        this(data, input);
    }

    public XslInput(final Configuration data, final XmlReader input) {
        this(input);
        fData = data;
    }

    public XslInput(final XmlReader input) {
        this(input.getXML());
    }

    public XslInput(final String text) {
        fText = text;
    }

    /**
     * The configuration the input was made from, or null when it was made from XML alone.
     */
    public ReadableConfiguration getData() {
        return fData;
    }

    public String getText() {
        return fText;
    }

    /**
     * Synchronized so that concurrent callers parse at most once and share one document.
     */
    public synchronized Document getDocument() {
        if (fDocument == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                /* do not resolve external entities or DTDs */
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                fDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(fText)));
            } catch (Exception e) {
                // A parse failure, including malformed text, surfaces as IllegalStateException.
                // Nothing is cached, so the next call parses again.
                throw new IllegalStateException(e);
            }
        }

        return fDocument;
    }
}

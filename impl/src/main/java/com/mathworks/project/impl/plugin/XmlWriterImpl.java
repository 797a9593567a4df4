/*
 * Builds a JDOM element tree through a tree of writer objects, each wrapping one element and
 * linked to the writer of its parent element. createElement appends a child element to the current
 * one and returns the child's writer, writeText and writeAttribute fill the current element and
 * return it for chaining, and getParent climbs back up. getXML and save print the whole tree from
 * the topmost writer, whichever writer they are called on, while getSubtree starts a new tree top
 * at the current element. writeXML copies an XML string into the tree element by element.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A concrete implementation of the XmlWriter class.
 *
 * NOTE: This class implements a fluent interface; its chainable methods
 * return XmlWriterImpl rather than XmlWriter.
 */
final class XmlWriterImpl implements XmlWriter
{
    /**
     * Null only for the top writer of a tree; getRoot follows these links upward.
     */
    private final XmlWriterImpl fParent;
    private final Element fElement;

    /**
     * A null prefix leaves the element without a namespace and the URI unused; with a parent, the
     * element is appended at once, so the order of createElement calls is the order of the
     * children.
     */
    XmlWriterImpl(XmlWriterImpl argParent, String argTag, String argNamespacePrefix, String argNamespaceUri)
    {
        fParent = argParent;
        fElement = new Element(argTag);
        if(argNamespacePrefix != null)
        {
            fElement.setNamespace(Namespace.getNamespace(argNamespacePrefix, argNamespaceUri));
        }

        if(argParent != null)
        {
            argParent.fElement.addContent(fElement);
        }
    }

    /**
     * The element is neither copied nor detached, so writes change whatever tree it already
     * belongs to.
     */
    XmlWriterImpl(Element argRootElement)
    {
        fElement = argRootElement;
        fParent = null;
    }

    @Override
    public XmlWriter writeXML(String argProduct) {
        XmlReaderImpl reader;
        try
        {
            reader = new XmlReaderImpl(argProduct);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(argProduct + " is not valid XML");
        }

        // The copy goes in as a new last child of this element, and this writer, not the child, is
        // returned.
        writeXML(reader);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeXML(XmlReader reader)
    {
        // Each level recreates the element by name only, then its attributes, its text and,
        // through loop, each child under it; e.g. <a x="1">t<b/></a> gives a with x="1" and text
        // t, then b inside a.
        final XmlWriterImpl destinationChild = createElement(reader.getCurrentElementName());

        for (Map.Entry<String, String> entry : reader.readAttributes().entrySet()) {
            destinationChild.writeAttribute(entry.getKey(), entry.getValue());
        }

        String text = reader.readText();
        if(text != null)
        {
            destinationChild.writeText(text);
        }

        reader.loop(new XmlLooper()
        {
            @Override
            public void iterate(XmlReader argReader)
            {
                destinationChild.writeXML(argReader);
            }
        });
    }

    @Override
    public XmlWriterImpl writeText(Object argText)
    {
        if(argText != null)
        {
            fElement.addContent(argText.toString());
        }

        return this;
    }

    @Override
    public XmlWriterImpl writeText(String argTag, Object... argText)
    {
        // One element per value, all with the same tag, in argument order; a null value gives an
        // empty element, e.g. ("f", "a", null) writes <f>a</f><f/>.
        for(Object o : argText)
        {
            Element e = new Element(argTag);

            if(o != null)
            {
                e.addContent(o.toString());
            }

            fElement.addContent(e);
        }

        return this;
    }

    @Override
    public XmlWriterImpl createElement(String argTag)
    {
        return createElement(argTag, null, null);
    }

    @Override
    public XmlWriterImpl createElement(String argTag, String argNamespacePrefix, String argNamespaceUri)
    {
        return new XmlWriterImpl(this, argTag, argNamespacePrefix, argNamespaceUri);
    }

    @Override
    public XmlWriterImpl writeAttribute(String argName, Object argValue)
    {
        // An existing attribute of the same name is replaced; a null value fails in toString.
        fElement.setAttribute(argName, argValue.toString());

        return this;
    }

    @Override
    public XmlWriterImpl getParent()
    {
        return fParent;
    }

    @Override
    public synchronized String getXML()
    {
        StringWriter sw = new StringWriter();

        Document d = new Document((Element) getRoot().fElement.clone());
        Format f = Format.getPrettyFormat();
        XMLOutputter o = new XMLOutputter(f);
        try
        {
            o.output(d, sw);
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e);
        }
        // A JDOM element can have only one parent. The tree is printed from a copy, so the original
        // keeps its parent; detaching the copy from the temporary Document releases it.
        d.removeContent();
        return sw.toString();
    }

    public void save(File argFile) throws IOException
    {
        PrintWriter p = null;
        try
        {
            // PrintWriter swallows write errors, so checkError after close, which also flushes, is
            // the only way a failure surfaces here; the finally block matters only when an
            // exception is thrown before that close.
            p = new PrintWriter(new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"));
            p.print(getXML());
            p.close();
            if(p.checkError())
            {
                throw new IOException("Could not write " + argFile);
            }
        }
        finally
        {
            if(p != null)
            {
                p.close();
            }
        }
    }

    public XmlWriter getSubtree()
    {
        return new XmlWriterImpl(fElement);
    }

    private XmlWriterImpl getRoot()
    {
        XmlWriterImpl element = this;
        while(element.getParent() != null)
        {
            element = element.fParent;
        }
        return element;
    }
}

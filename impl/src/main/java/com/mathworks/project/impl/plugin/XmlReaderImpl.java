/*
 * Reads XML through a tree of lightweight cursors over JDOM elements. The File and String
 * constructors parse input with a pooled DOM DocumentBuilder, convert the result to JDOM and keep
 * the root element; every other reader is a cursor created by getChild or next. A cursor whose
 * element is null stands for "not present", so lookups on it return null, 0, false or an empty map
 * rather than throwing, and loop iterates until such a cursor is reached. Each child cursor
 * remembers the names it was searched with and the index just after its element, so next resumes
 * the same search among the parent's children.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.util.Holder;
import com.mathworks.util.ObjectPool;
import com.mathworks.util.ReturnRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class XmlReaderImpl implements XmlReader
{
    /**
     * Null means the reader is absent; the field is not final because the root constructors assign
     * it after delegating to the private constructor.
     */
    private Element         fElement;
    private final XmlReaderImpl        fParent;
    /**
     * Names used to find this element; next matches siblings against the same names, and null or
     * empty matches any element.
     */
    private final String[]        fSearchNames;
    /**
     * Index in the parent's child content just after this element, where next resumes its search.
     */
    private final int           fSearchIndex;

    /**
     * Parsers are borrowed from and returned to this shared pool; the factory turns off loading of
     * external entities and external DTDs.
     */
    private static final ObjectPool<DocumentBuilder> fBuilderPool = new ObjectPool<DocumentBuilder>(new ReturnRunnable<DocumentBuilder>(){
        public DocumentBuilder run(){
            try{
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or external DTDs while parsing
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                return factory.newDocumentBuilder();
            }
            catch(ParserConfigurationException e){
                throw new IllegalStateException(e);
            }
        }
    }, 3);

    XmlReaderImpl(final String xml) throws IOException{
        // String constructor: root node
        this(null, null, null, 0);

        fElement = parseInput(new StringReader(xml));
    }

    XmlReaderImpl(final File file) throws IOException{
        // File constructor: root node
        this(null, null, null, 0);

        fElement = parseInput(new InputStreamReader(new FileInputStream(file), "UTF8"));
    }

    XmlReaderImpl(final XmlReaderImpl parent, final Element child){
        // Child constructor
        this(parent, child, null, 0);
    }
    
    private XmlReaderImpl(final XmlReaderImpl parent, final Element child, String[] searchNames, int searchIndex){
        fParent = parent;
        fElement = child;
        // The names are copied so that a caller's varargs array changed later does not alter what
        // next matches.
        fSearchNames = (searchNames == null) ? null : searchNames.clone();
        fSearchIndex = searchIndex;
    }
    
    private static Element parseInput(final Reader in) throws IOException
    {
        final DocumentBuilder parser = fBuilderPool.acquire();

        try{
            final Holder<SAXParseException> error = new Holder<SAXParseException>();
            
            // Fatal errors are recorded in the holder and rethrown after parsing, so they surface
            // as the IOException below.
            parser.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException exception) throws SAXException {}
                public void error(SAXParseException exception) throws SAXException {}
                public void fatalError(SAXParseException exception) throws SAXException {
                    error.set(exception);
                }
            });
            
            final Document document = new DOMBuilder().build(parser.parse(new InputSource(in)));
            
            if(error.get() != null){
                throw error.get();
            }
            return document.getRootElement();
        }
        catch(IOException e){
            // I/O failures while parsing are rethrown unchecked, while XML errors become a checked
            // IOException carrying the parser message.
            throw new IllegalStateException(e);
        }
        catch(SAXException e){
            throw new IOException("XML error " + e.getMessage());
        }
        finally{
            in.close();
            // The handler references this call's holder, so it is cleared before the parser goes
            // back to the pool for the next borrower.
            parser.setErrorHandler(null);
            fBuilderPool.release(parser);
        }
    }

    Element getElement(){
        return fElement;
    }

    /**
     * Returns the text value at the first child of this node with the given
     * name, or null if no child is found with the given name.
     */
    public String readText(String childName){
        return getChild(childName).readText();
    }

    /**
     * Reads the value at the first child matching argument, converted to an integer, or 0 if
     * no child exists.
     *
     * @throws IllegalArgumentException if the content cannot be converted to an integer.
     */
    public int readInt(String childName){
        final String text = readText(childName);
        // A missing child gives 0; text that is not an int, such as "", throws
        // NumberFormatException, a subclass of IllegalArgumentException.
        return text == null ? 0 : Integer.parseInt(text);
    }

    /**
     * Reads the value at the first child matching argument, converted to a boolean, or
     * false if no child exists.
     */
    public boolean readBoolean(String childName){
        final String text = readText(childName);
        // Only text equal to "true" in any letter case gives true; missing children and other text
        // give false.
        return text != null && Boolean.parseBoolean(text);
    }

    public String readText() {
        return fElement != null ? fElement.getText() : null;
    }

    /**
     * Collects the text of every direct child element whose name equals childPath, in document
     * order.
     */
    public String [] readTextList(String childPath){
        final List<String> result = new LinkedList<String>();
        loop(new XmlLooper(){
            public void iterate(XmlReader reader){
                result.add(reader.readText());
            }
        }, childPath);
        return result.toArray(new String[result.size()]);
    }

    public Map<String,String> readAttributes(){
        // A TreeMap returns attributes sorted by name; an absent reader gives an empty map.
        Map<String,String> result = new TreeMap<String, String>();
        if(fElement == null){
            return result;
        }
        for(Attribute attr : (List<Attribute>) fElement.getAttributes()){
            result.put(attr.getName(), attr.getValue());
        }
        return result;
    }

    public String readAttribute(String attribName){
        if(fElement == null){
            return null;
        }
        if(fElement.getAttribute(attribName) == null){
            return null;
        }
        return fElement.getAttribute(attribName).getValue();
    }
    
    public void loop(XmlLooper loopContainer, String ... children){
        // Starts with the first matching child and advances with next until a cursor is absent;
        // with no names given, every child element is visited.
        for(XmlReaderImpl child = getChild(children); child.isPresent(); child = child.next()){
            loopContainer.iterate(child);
        }
    }

    /**
     * Returns the content index of the first Element at or after startPos whose name equals any
     * given name, skipping text and other non-element content, or -1. For children [text, a, b,
     * a], searching "a" from 0 returns 1, and from 2 returns 3.
     */
    private static int findNext(Element parent, int startPos, String ... childNames){
        final List<Content> words = parent.getChildren(); 
        search_children:
        for(int i = startPos; i < words.size(); ++i){
            if(!(words.get(i) instanceof Element)){
                continue search_children;
            }
            final Element child = (Element) words.get(i);
            if(childNames == null || childNames.length == 0){
                return i;
            }
            for(String name : childNames){
                if(child.getName().equals(name)){
                    return i;
                }
            }
        }
        return -1;
    }

    public XmlReaderImpl getChild(){
        return getChild(new String[0]);
    }

    public XmlReaderImpl getChild(String ... childNames){
        if(fElement != null){
            // Find next relevant child:
            int nextChild = findNext(fElement, 0, childNames);
            if(nextChild >= 0){
                final Element child = (Element) fElement.getChildren().get(nextChild);
                // nextChild + 1 is where next continues, so repeated next calls walk the remaining
                // matches.
                return new XmlReaderImpl(this, child, childNames, nextChild + 1);
            }
        }
        // Absent result whose parent is this reader.
        return new XmlReaderImpl(this, null);
    }

    public XmlReaderImpl getParent(){
        return fParent;
    }

    public boolean isPresent(){
        return fElement != null;
    }

    public XmlReaderImpl next(){
        // Needs a present element and a present parent; a reader built by getCurrentSubtree has no
        // parent and so always gets an absent result.
        if(fElement != null && fParent != null && fParent.fElement != null){
            // Find next relevant sibling:
            final int nextChild = findNext(fParent.fElement, fSearchIndex, fSearchNames);
            if(nextChild >= 0){
                final Element child = (Element) fParent.fElement.getChildren().get(nextChild);
                return new XmlReaderImpl(fParent, child, fSearchNames, nextChild + 1);
            }
        }
        return new XmlReaderImpl(this, null);
    }

    public String getCurrentElementName(){
        return fElement.getName();
    }

    public XmlReaderImpl getCurrentSubtree(){
        // A new root-like cursor over the same element without a parent, so next and getParent do
        // not leave the subtree.
        return new XmlReaderImpl(null, fElement);
    }

    /**
     * Pretty-printed serialization of the current element, or null when absent; toString, hashCode
     * and equals all go through it.
     */
    public synchronized String getXML(){
        if(!isPresent()){
            return null;
        }
        final StringWriter writer = new StringWriter();
        final XMLOutputter serialiser = new XMLOutputter(Format.getPrettyFormat());
        try{
            serialiser.output(fElement, writer);
        }
        catch(IOException e){
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    @Override
    public String toString(){
        return getXML();
    }

    @Override
    public int hashCode(){
        // Equality and hashing follow the serialized XML, so two readers over structurally
        // identical elements are equal, and all absent readers are equal with hash 0.
        final String xml = getXML();
        return xml == null ? 0 : xml.hashCode();
    }

    @Override
    public boolean equals(Object other){
        final String xml = getXML();
        return other instanceof XmlReader && (xml == null ? ((XmlReader) other).getXML() == null : xml.equals(((XmlReader) other).getXML()));
    }
}

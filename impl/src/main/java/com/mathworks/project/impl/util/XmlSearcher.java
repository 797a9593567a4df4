package com.mathworks.project.impl.util;

import com.mathworks.util.ObjectPool;
import com.mathworks.util.ReturnRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A facility for finding an XML-element. <code>XmlSearcher</code> stops parsing the xml document as soon as the search is stopped. User needs to supply the
 * searching algorithm in the method {@link #elementVisited(XmlElement, boolean)}.
 * 
 */
public abstract class XmlSearcher<T> {
    /**
     * Whatever answer was last set stays readable after parsing ends, whether or not the search
     * was stopped.
     */
    private T fAnswer;
    private boolean fBreak;

    private static final ObjectPool<SAXParser> FACTORY = new ObjectPool<>(new ReturnRunnable<SAXParser>() {
        public SAXParser run() {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Keep external entities out of parsed documents
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                return factory.newSAXParser();
            } catch (ParserConfigurationException | SAXException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    protected XmlSearcher(final String xml) throws IOException {
        this(new ByteArrayInputStream(xml.getBytes("UTF8")));
    }

    /**
     * Parsing runs inside this constructor, before any subclass fields are initialised.
     * elementVisited must therefore not depend on subclass constructor state.
     */
    protected XmlSearcher(final InputStream stream) throws IOException {
        final SAXParser parser = FACTORY.acquire();
        try {
            // Parsers are pooled and reused, so state left from an earlier parse is cleared first.
            // The finally block returns the parser to the pool even after a failure.
            parser.reset();
            parser.parse(stream, new SaxParsingHandler());
        } catch (SAXException e) {
            // the search stopped the parsing, or the document could not be parsed
        } finally {
            FACTORY.release(parser);
        }
    }

    /** Called when all xml elements were parsed; not called when the search was stopped.<br>
     * This method is called after {@link #elementVisited(XmlElement, boolean)} has stopped occurring.<br>
     * Override this method to do any clean up or management required at the end of the parsing process.
     */
    protected void documentEnded() {
    }

    /**
     * Stop the parsing process. <code>stop(null);</code> should be used as an idiom for functionality equivalent to {@link #stop()}
     */
    protected final void stop() {
        // Passing null replaces any answer set earlier.
        stop(null);
    }

    /**
     * Store the supplied answer and stop the parsing process.
     */
    protected final void stop(T answer) {
        setAnswer(answer);
        fBreak = true;
    }

    /** set answer, replacing any earlier one */
    protected final void setAnswer(T answer) {
        fAnswer = answer;
    }

    public T getAnswer() {
        return fAnswer;
    }

    /**
     * Throwing unwinds the parser at once; the constructor catches the exception. Because this
     * skips endDocument, documentEnded is not called.
     */
    private void callElementVisiting(XmlElement element, boolean openTag) throws SAXException {
        elementVisited(element, openTag);
        if (fBreak) {
            fBreak = false; // for next round
            throw new SAXException("Stop");
        }
    }

    protected abstract void elementVisited(XmlElement element, boolean openTag);

    protected final static class XmlElement {
        private final String fTag;
        private final List<XmlElement> fPathElements;
        private final Map<String, String> fAttributes;
        private String fContent;

        private XmlElement(final String tag, final Attributes attributes, final List<XmlElement> pathElements) {
            fTag = tag;
            fPathElements = pathElements;
            if (attributes.getLength() == 0) {
                fAttributes = Collections.emptyMap();
            } else {
                // Sized so that n attributes fit without a rehash at the default 0.75 load factor.
                // For example, 3 attributes give capacity 4.
                fAttributes = new HashMap<>((int) Math.ceil(attributes.getLength() / 0.75));
                for (int i = 0; i < attributes.getLength(); i++) {
                    fAttributes.put(attributes.getQName(i), attributes.getValue(i));
                }
            }
        }

        public String getTag() {
            return fTag;
        }

        public String getContent() {
            return fContent;
        }

        private void setContent(String content) {
            fContent = content;
        }

        public boolean matchesTag(String tag) {
            return fTag.equals(tag);
        }

        /**
         * The path is given root-first and must cover the whole ancestor chain, excluding the
         * element itself. For <a><b><c>, element c matches ("a","b") but not ("b"). The root
         * matches only an empty path.
         */
        public boolean matchesPath(String... path) {
            Iterator<XmlElement> iterator = fPathElements.iterator();
            for (int i = path.length - 1; i >= 0; i--) {
                if (!iterator.hasNext() || !iterator.next().getTag().equals(path[i])) {
                    return false;
                }
            }

            return !iterator.hasNext();
        }

        public String getAttribute(String attribute) {
            return fAttributes.get(attribute);
        }

    }

    private class SaxParsingHandler extends DefaultHandler {
        private final Deque<XmlElement> fElements = new LinkedList<>();
        private final StringBuilder fContentBuffer = new StringBuilder(64);

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The ancestor list is a snapshot ordered nearest parent first. Later pushes and pops
            // do not change it.
            XmlElement parent = fElements.peek();
            if (parent != null) {
                moveBufferTo(parent);
            } else {
                fContentBuffer.setLength(0);
            }
            XmlElement element = new XmlElement(qName, attributes, new LinkedList<>(fElements));
            fElements.push(element);
            callElementVisiting(element, true);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            fContentBuffer.append(new String(ch, start, length));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // store buffered content of node
            moveBufferTo(fElements.peek());
            fElements.peek().setContent(fElements.peek().getContent().trim());

            XmlElement element = fElements.pop();
            callElementVisiting(element, false);
        }

        @Override
        public void endDocument() throws SAXException {
            documentEnded();
        }

        private void moveBufferTo(XmlElement element) {
            String earlier = element.getContent();
            element.setContent((earlier == null ? "" : earlier) + fContentBuffer);
            fContentBuffer.setLength(0);
        }
    }
}

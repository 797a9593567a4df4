/* Stand-in for the maker's XML library (com.mathworks.xml): XSLT and serialisation with the JDK's javax.xml.transform. */
package com.mathworks.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public final class XMLUtils {
    private XMLUtils() {
    }

    /**
     * Applies the stylesheet (its text) to the XML text and answers the output text.
     */
    public static String transform(String xml, String xsl) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)));
            StringWriter out = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IOException(e.getMessageAndLocation(), e);
        }
    }

    /**
     * Writes the document, indented, in the encoding.
     */
    public static void serializeXML(Document document, Writer writer, String encoding) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            writer.flush();
        } catch (TransformerException e) {
            throw new IOException(e.getMessageAndLocation(), e);
        }
    }
}

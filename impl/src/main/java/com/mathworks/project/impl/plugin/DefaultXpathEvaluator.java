/*
 * Compiles XPath strings against a fixed root element and evaluates them to strings over DOM
 * documents. compileInput supplies the document and compileXPath the expression, and evaluate
 * combines the two. Any failure while compiling or evaluating is rethrown as an
 * IllegalArgumentException.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.impl.model.XslInput;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class DefaultXpathEvaluator implements XpathEvaluator<Document, XPathExpression> {
    private final String fRootElementName;

    public DefaultXpathEvaluator(String rootElementName) {
        fRootElementName = rootElementName;
    }

    public Document compileInput(String xslFile) {
        return new XslInput(xslFile).getDocument();
    }

    public XPathExpression compileXPath(String xpath) {
        try {
            // Relative paths are anchored under the root: with root "configuration", "a/b" becomes
            // "/configuration/a/b", while a path already starting with that prefix is left
            // unchanged.
            final String pathPrefix = "/" + fRootElementName + "/";
            // Add default prefix if not present
            if (!xpath.startsWith(pathPrefix)) {
                xpath = pathPrefix + xpath;
            }
            return XPathFactory.newInstance().newXPath().compile(xpath);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String evaluate(Document input, XPathExpression xpath) {
        try {
            return xpath.evaluate(input);

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}

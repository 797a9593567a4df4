/*
 * Static text helpers for a settings UI: splitting and joining delimited lists, quoting paths,
 * case-insensitive wildcard filename matching, converting between UPPER_SNAKE, camel and
 * lower_snake forms, collapsing whitespace, wrapping text to pixel widths for Swing components,
 * and building HTML, CSS and XSL strings or running an XSL transform. The one-argument list
 * helpers fall back to LIST_DELIMITER. The pixel wrappers all end in addWordWrappingWithNewLines,
 * which splits words and hands them to wordWrapping. getNewLineChar decides whether line breaks
 * come out as "\n" or "<br>". No state is shared, so the methods can be called in any order.
 */
package com.mathworks.project.impl.util;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.settingsui.ListTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class StringUtils {
    /**
     * Default separator used by the overloads that take no delimiter, both when splitting and when
     * joining.
     */
    public static final String LIST_DELIMITER = ";";   //$NON-NLS-1$
    /**
     * Key looked up in a Param's extra attributes. Its value, when present, replaces the editor's
     * delimiters.
     */
    private static final String CUSTOM_DELIMITER_ATTRIBUTE = "_delimiters";

    /**
     * Private so that the class, which has only static members, is never instantiated.
     */
    private StringUtils() {
    }

    public static List<String> delimitedStringToList(final String delimitedString) {
        return delimitedStringToList(delimitedString, LIST_DELIMITER);
    }

    /**
     * Only changes the editor when the attribute key is present. It returns the same editor it was
     * given so that the call can be chained.
     */
    public static ListTextField configureForDelimiters(final Param param, final ListTextField editor) {
        final Map<String, String> paramAttributes = param.getExtraAttributes();
        if (paramAttributes.containsKey(CUSTOM_DELIMITER_ATTRIBUTE))
            editor.setCustomDelimiters(paramAttributes.get(CUSTOM_DELIMITER_ATTRIBUTE));
        return editor;
    }

    public static List<String> delimitedStringToList(final String delimitedString, final String delim) {
        final List<String> list = new ArrayList<String>();
        // StringTokenizer treats each character of delim as a separator on its own and never
        // yields empty tokens. So "a;;b;" gives [a, b], and a delim of ";," splits on either
        // character.
        final StringTokenizer tokens = new StringTokenizer(delimitedString, delim);
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }
        return list;
    }

    public static String listToDelimitedString(final List<?> list) {
        return listToDelimitedString(list, LIST_DELIMITER);
    }

    public static String listToDelimitedString(final List<?> list, final String delimiter) {
        return listToDelimitedString(list, delimiter, false);
    }

    /**
     * Elements are converted with toString. Elements that are blank after trimming are skipped.
     * With insertQuotes, an element is quoted only if it contains a space and does not already
     * start with a quote. Example: ["a b", "", "c"] with ";" and true gives "\"a b\";c".
     */
    public static String listToDelimitedString(final List<?> list, final String delimiter, boolean insertQuotes) {
        final StringBuilder sb = new StringBuilder();
        for (Object requiredFile : list) {
            final String strRequiredFile = requiredFile.toString();
            if (!strRequiredFile.trim().isEmpty()) {
                String processedRequiredFile = strRequiredFile;
                if (insertQuotes && !strRequiredFile.startsWith("\"") && strRequiredFile.contains(" ")) {
                    processedRequiredFile = "\"" + strRequiredFile + "\"";
                }
                sb.append(processedRequiredFile).append(delimiter);
            }
        }
        // Each kept element is followed by a delimiter, so the one after the last element is cut
        // off here. An empty list yields "".
        if (sb.toString().endsWith(delimiter)) {
            sb.setLength(sb.length() - delimiter.length());
        }
        return sb.toString();
    }

    /**
     * Returns null for null input. The text is quoted only when it contains a space and does not
     * already begin with a double quote.
     */
    public static String quotePathIfNecessary(final Object objectName) {
        if (objectName == null) {
            return null;
        }
        if (objectName.toString().contains(" ") && !objectName.toString().startsWith("\"")) {
            return "\"" + objectName.toString() + "\"";
        }
        return objectName.toString();
    }

    public static boolean matchesWildcardPattern(final String fileName, final String filter) {
        boolean matches;
        final StringBuilder regex = new StringBuilder();
        final StringBuilder nonWildcard = new StringBuilder();
        String thisFilter = filter;
        // A trailing ".*" becomes "*", so "*.*" turns into "**" and matches names with no
        // extension as well.
        if (thisFilter.endsWith(".*")) {
            thisFilter = thisFilter.substring(0, thisFilter.length() - 2) + "*";
        }
        // The loop runs one step past the end so that a trailing literal run is flushed. Each
        // literal run is wrapped in \Q...\E, so regex characters in the filter match themselves.
        // Each '*' becomes ".*". Example: "*.txt" gives ".*\Q.txt\E".
        for (int charIndex = 0; charIndex <= thisFilter.length(); charIndex++) {
            if ((charIndex == thisFilter.length()) || (thisFilter.charAt(charIndex) == '*')) {
                if (nonWildcard.length() > 0) {
                    regex.append("\\Q");
                    regex.append(nonWildcard.toString());
                    regex.append("\\E");
                    nonWildcard.setLength(0);
                }
                if ((charIndex < thisFilter.length()) && (thisFilter.charAt(charIndex) == '*')) {
                    regex.append(".*");
                }
            } else {
                nonWildcard.append(thisFilter.charAt(charIndex));
            }
        }
        // matches() needs the whole name to fit, and letter case is ignored. An empty filter
        // builds an empty regex, which matches only an empty file name.
        matches = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(fileName).matches();
        return matches;
    }

    /**
     * Example: "FILE_NAME" gives "FileName" when initialCaps is true and "fileName" when it is
     * false.
     */
    public static String upperCaseToCamelCase(final String string, final boolean initialCaps) {
        final StringBuilder camelCaseString = new StringBuilder();
        boolean capitalizeThisChar = true;
        for (int charIndex = 0; charIndex < string.length(); charIndex++) {
            // The character after an underscore, and the first character, are copied unchanged
            // rather than uppercased. This only gives camel case when the input is uppercase. For
            // a double underscore, the second '_' is copied as that character, so "A__B" gives
            // "A_b".
            if (capitalizeThisChar) {
                camelCaseString.append(string.charAt(charIndex));
                capitalizeThisChar = false;
            } else if (string.charAt(charIndex) == '_') {
                capitalizeThisChar = true;
            } else {
                camelCaseString.append(Character.toLowerCase(string.charAt(charIndex)));
            }
        }
        String returnString = camelCaseString.toString();
        // Only the first character is forced to the requested case. English locale rules are used
        // so that the result does not depend on the default locale.
        if (initialCaps && returnString.length() > 0) {
            returnString = String.valueOf(returnString.charAt(0)).toUpperCase(Locale.ENGLISH) + returnString.substring(1);
        } else if (!initialCaps && returnString.length() > 0) {
            returnString = String.valueOf(returnString.charAt(0)).toLowerCase(Locale.ENGLISH) + returnString.substring(1);
        }
        return returnString;
    }

    /**
     * An underscore goes before every uppercase character except the first, and then everything is
     * lowercased. Example: "fileName" gives "file_name" and "URL" gives "u_r_l".
     */
    public static String camelCaseToLowerCase(final String string) {
        final StringBuilder lowerCaseString = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            if ((i > 0) && Character.isUpperCase(string.charAt(i))) {
                lowerCaseString.append('_');
            }
            lowerCaseString.append(Character.toLowerCase(string.charAt(i)));
        }
        return lowerCaseString.toString();
    }

    /**
     * This method removes all unnecessary whitespace from a string.  This consists of:
     * <pre>
     *      1. removing all line breaks
     *      2. trimming any leading and trailing spaces
     *      3. replacing repeating spaces with a single space
     * </pre>
     *
     * @param rawText input text
     * @return trimmed string
     */
    public static String normalizeSpace(final String rawText) {
        return normalizeSpace(rawText, true);

    }

    /**
     * This method removes all unnecessary whitespace from a string.  This consists of:
     * <pre>
     *      1. removing all line breaks or replacing them with just spaces
     *      2. trimming any leading and trailing spaces
     *      3. replacing repeating spaces with a single space
     * </pre>
     *
     * @param rawText         input text
     * @param removeLineBreak Whether line break should be removed all together, or replaced with a space
     * @return trimmed string
     */
    public static String normalizeSpace(final String rawText, final boolean removeLineBreak) {
        // Trimming comes first. Each line break then absorbs any whitespace that follows it, and
        // the last step collapses runs of whitespace, tabs included, into one space. Example:
        // "a\r\n  b" gives "ab" when removeLineBreak is true and "a b" when it is false.
        return rawText.
                trim().
                replaceAll("\\r[\\s]*", removeLineBreak ? "" : " "). //The case where the line separator is carriage return
                replaceAll("\\n[\\s]*", removeLineBreak ? "" : " "). //The case where the line separator is new line
                replaceAll("[\\s]+", " "); //Replace repeating spaces with one space
    }

    /**
     * Characters collect in classString. A '\n' always flushes the segment with "<br>". Other
     * whitespace, except '\r', causes a break only once the segment is longer than wordLength, and
     * in that case the whitespace itself is dropped. Example: "aaaa bb cc" with wordLength 3 gives
     * "<html>aaaa<br>bb cc". The result has no closing tag.
     */
    public static String createWordWrappedHtml(final String stringToWrap, final int wordLength) {
        final char newLineChar = 10;
        final char carriageReturnChar = 13;
        final StringBuilder htmlStringToWrap = new StringBuilder("<html>");
        StringBuilder classString = new StringBuilder();

        for (int i = 0; i < stringToWrap.length(); i++) {
            final char c = stringToWrap.charAt(i);
            if (c == newLineChar) {
                htmlStringToWrap.append(classString);
                classString.setLength(0);
                htmlStringToWrap.append("<br>");
            } else if (Character.isWhitespace(c) && (c != carriageReturnChar)) {
                if (classString.length() > wordLength) {
                    htmlStringToWrap.append(classString);
                    classString.setLength(0);
                    htmlStringToWrap.append("<br>");
                } else {
                    classString.append(c);
                }
            } else {
                classString.append(c);
            }
        }
        htmlStringToWrap.append(classString);

        return htmlStringToWrap.toString();
    }


    /**
     * @param textToWrap              text to wrap
     * @param component               component whose font is used to measure the text
     * @param wrappingWidth           maximum line width in pixels
     * @param includeHTMLStartAndStop whether to wrap with HTML line breaks and tags
     * @return textToWrap with new line characters
     */
    public static String addWordWrappingWithNewLines(final String textToWrap, final Component component, int wrappingWidth, final boolean includeHTMLStartAndStop) {
        final int MAX_WIDTH = wrappingWidth;
        final String textWithOutExtraSpaces = textToWrap;

        final String wrappedText;
        // Splitting on runs of whitespace means the original spacing and line breaks are not kept;
        // words are rejoined with single spaces.
        final String[] stringArray = textWithOutExtraSpaces.split("\\s+");
        final FontMetrics fontMetrics = component.getFontMetrics(component.getFont());
        final int spaceLength = fontMetrics.stringWidth(" ");

        wrappedText = wordWrapping(MAX_WIDTH, stringArray, fontMetrics, spaceLength, includeHTMLStartAndStop);
        return wrappedText;
    }

    /**
     * amountOfSpace holds the pixels left on the current line. A word starts a new line when its
     * width plus one space exceeds what is left. Example with a limit of 100, words 40 wide and a
     * space of 5: the first word leaves 60, the second leaves 15, and the third goes to a new line
     * and leaves 60.
     */
    private static String wordWrapping(int amountOfSpace, final String[] stringArray, final FontMetrics fontMetrics, final int spaceLength, final boolean includeHTMLStartAndStop) {
        final String newLineCharacter = getNewLineChar(includeHTMLStartAndStop);

        final StringBuilder text = new StringBuilder();
        final int MAX_WIDTH = amountOfSpace;

        for (final String word : stringArray) {
            // This check comes before the first-word check, so a first word wider than the limit
            // is still preceded by a line break.
            if (fontMetrics.stringWidth(word) + spaceLength > amountOfSpace) { // Got word more than width
                text.append(newLineCharacter).append(word);
                amountOfSpace = MAX_WIDTH - fontMetrics.stringWidth(word);
            } else if (text.toString().isEmpty()) { // First word
                text.append(word);
                amountOfSpace = MAX_WIDTH - fontMetrics.stringWidth(word);
            } else { // Word small enough to fit on width
                text.append(" ").append(word);
                amountOfSpace = amountOfSpace - (fontMetrics.stringWidth(word) + spaceLength);
            }
        }

        String wrappedText = text.toString();
        if (includeHTMLStartAndStop) {
            // When HTML is wanted, the breaks are "<br>" and the whole text is wrapped in html
            // tags so that Swing renders it as HTML.
            wrappedText = "<html>" + text + "</html>";
        }
        return wrappedText;
    }

    public static String characterWrap(final String textToWrap, final Component component, final Font font, final boolean includeHTMLStartAndStop, final int wrappingWidth) {
        final FontMetrics fontMetrics = component.getFontMetrics(font);
        final String newLineCharacter = getNewLineChar(includeHTMLStartAndStop);
        final int amountOfSpaceOnALine = wrappingWidth;
        // Text that is already narrower than the limit is returned unchanged, which ends the
        // recursion.
        if (fontMetrics.stringWidth(textToWrap) < wrappingWidth) { // String will fit so no need to wrap
            return textToWrap;
        } else {
            int i = 0;
            int charactersAdded = 0;
            // The loop stops at the shortest prefix whose width reaches the limit. Example with
            // characters 10 pixels wide and a limit of 25: it takes 3 characters (30 pixels)
            // before cutting. The rest is wrapped recursively.
            while (fontMetrics.stringWidth(textToWrap.substring(0, i)) < amountOfSpaceOnALine & i < textToWrap.length()) {
                charactersAdded++;
                i++;
            }
            final String beforeCut = textToWrap.substring(0, charactersAdded);
            final String afterCut = characterWrap(textToWrap.substring(charactersAdded), component, font, includeHTMLStartAndStop, wrappingWidth);

            return beforeCut + newLineCharacter + afterCut;
        }
    }

    /**
     * Gives "<br>" for HTML output and "\n" otherwise, so that both wrap styles share one rule.
     */
    public static String getNewLineChar(final boolean includeHTMLStartAndStop) {
        String newLineCharacter = "\n";
        if (includeHTMLStartAndStop) {
            newLineCharacter = "<br>";
        }
        return newLineCharacter;
    }

    public static String addWordWrappingWithNewLinesByRatio(final String rawText, final Component component, final float heightToWidthRatio) {
        // The width is taken from the preferred size, so this works before the component has been
        // laid out.
        final float width = (float) component.getPreferredSize().getWidth();
        final int newWidth = (int) (width * heightToWidthRatio);
        return StringUtils.addWordWrappingWithNewLines(rawText, component, newWidth, false);
    }

    public static String addWordWrappingWithHTMLByRatio(final String rawText, final Component component, final float heightToWidthRatio) {
        // getWidth is the current laid-out width. It is 0 before layout, and the wrap limit would
        // then be 0 as well.
        final int width = component.getWidth();
        final int newWidth = (int) (width * heightToWidthRatio);
        return StringUtils.addWordWrappingWithNewLines(rawText, component, newWidth, true);
    }

    public static String getHTMLDivWordWrapByPixel(String text, int numberOfPixels) {
        // The text is not escaped. Swing's HTML renderer wraps it at the div's fixed pixel width.
        return "<html><div style=\"width:" + numberOfPixels + "px\">" + text + "</div></html>";
    }

    public static String read(final InputStream in) throws IOException {
        // The reader uses the platform default charset and closes the given stream when it is
        // done. read returns -1 at end of stream, which ends the loop.
        try (InputStreamReader inr = new InputStreamReader(in);
             StringWriter out = new StringWriter()) {
            final char[] buf = new char[1024];
            for (; ; ) {
                final int rsz = inr.read(buf);
                if (rsz <= 0) {
                    break;
                }
                out.write(buf, 0, rsz);
            }
            return out.toString();
        }
    }

    public static String stripLinks(final String docString) {
        // The match is greedy and does not cross line breaks. With two links on one line,
        // everything from the first "<a" to the last "</a>" is removed, including the text between
        // them.
        return docString.replaceAll("\\Q<a\\E.*\\Q</a>\\E", "");
    }

    /**
     * Transform XML string with XSL stylesheet into an  XML string
     */
    public static String transformXML(final String xmlString, final String xslString, final String systemFactory) {
        // systemFactory, when given, names a TransformerFactory implementation class, which is
        // loaded with the context class loader because null is passed. Factory configuration
        // errors and transform errors are both rethrown unchecked as IllegalStateException.
        try {
            // Create transformer factory
            TransformerFactory factory;
            if (systemFactory != null) {
                try {
                    factory = TransformerFactory.newInstance(systemFactory, null);
                } catch (TransformerFactoryConfigurationError e) {
                    throw new IllegalStateException(e);
                }
            } else {
                factory = TransformerFactory.newInstance();
            }
            // Use the factory to create a template containing the xsl file
            final Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xslString)));

            // Output writer
            final StringWriter outWriter = new StringWriter();

            // Use the template to transform the xml
            transformer.transform(new StreamSource(new StringReader(xmlString)), new StreamResult(outWriter));

            return outWriter.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Builds a complete XSLT 1.0 stylesheet with CRLF line endings whose single template matches
     * the /configuration root and emits scriptContent. The result can be passed as the stylesheet
     * to transformXML.
     */
    public static String normalizeXsl(final String scriptContent, final boolean firstLineRequired) {
        final String xslWrapper =
                "<?xml version=\"1.0\" ?>\r\n" +
                        "\r\n" +
                        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\r\n" +
                        "<xsl:output method=\"xml\" />\r\n" + "<xsl:template match=\"/configuration\">\r\n";

        return xslWrapper +
                // Optionally wrap the content in an extra layer of data tags
                (firstLineRequired ? "<data>\r\n" : "") +
                scriptContent + "\r\n" +
                (firstLineRequired ? "</data>\r\n" : "") +
                "</xsl:template>\r\n" +
                "</xsl:stylesheet>";
    }

    public static String truncateWithEllipsis(final String string, final int length) {
        // Example: a 12-character string with length 10 keeps 7 characters plus "...", giving
        // exactly 10. Strings that fit are returned as they are.
        if (string.length() > length)
            return string.substring(0, length - 3) + "...";
        else
            return string;
    }

    public static String convertHTMLtoPlainText(final String htmlText) {
        final StringBuffer newText = new StringBuffer();
        final StringReader reader = new StringReader(htmlText);
        final ParserDelegator delegator = new ParserDelegator();

        // Only text content is collected. Tags are dropped, and adjacent text chunks are joined
        // with no separator. toString is overridden so that the accumulated text can be read back
        // through the callback.
        final HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            @Override
            public void handleText(final char[] data, final int pos) {
                newText.append(data);
            }

            @Override
            public String toString() {
                return newText.toString();
            }
        };
        try {
            // TRUE tells the parser to ignore any charset declared in the markup. If an
            // IOException occurs, it is printed and whatever text was gathered so far is returned.
            delegator.parse(reader, callback, Boolean.TRUE);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return callback.toString();
    }

    public static String fontToCss(final String selector, final Font f) {
        // Underline is read from the font's attribute map, because Font has no direct accessor for
        // it.
        final boolean underline = TextAttribute.UNDERLINE_ON.equals(f.getAttributes().get(TextAttribute.UNDERLINE));

        return fontToCss(selector, f, underline);
    }

    public static String fontToCss(final String selector, final Font f, final boolean underline) {
        // Example output: "p {font-family: Dialog; font-size: 12pt;font-style: normal;font-weight:
        // bold;}". The text-decoration rule is added only when underline is set.
        final StringBuilder sb = new StringBuilder(selector + " {" +
                "font-family: " + f.getFamily() + ";" +
                " font-size: " + f.getSize() + "pt;" +
                "font-style: " + (f.isItalic() ? "italic" : "normal") + ";");

        sb.append("font-weight: ").append(f.isBold() ? "bold" : "normal").append(";");
        if (underline) {
            sb.append("text-decoration: underline;");
        }
        sb.append('}');

        return sb.toString();
    }

    public static String colorToCss(final String selector, final Color c) {
        // Only red, green and blue are written, so the alpha channel is dropped. !important lets
        // the rule override other color rules for the same selector.
        return selector + " {color: rgb(" + Integer.toString(c.getRed()) + ',' +
                Integer.toString(c.getGreen()) + ',' +
                Integer.toString(c.getBlue()) + ") !important;}";
    }

    public static boolean isNullOrEmpty(final String text) {
        // A string of only whitespace counts as not empty here.
        return (null == text) || (text.isEmpty());
    }
}

/*
 * Stand-in for the maker's library: the XML language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.xml;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class XMLLanguage implements EditorLanguage {

    public static final XMLLanguage INSTANCE = new XMLLanguage();

    private XMLLanguage() {
    }

    public String getMimeType() {
        return "text/xml";
    }
}

/*
 * Stand-in for the maker's library: the TLC language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.tlc;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class TLCLanguage implements EditorLanguage {

    public static final TLCLanguage INSTANCE = new TLCLanguage();

    private TLCLanguage() {
    }

    public String getMimeType() {
        return "text/x-tlc";
    }
}

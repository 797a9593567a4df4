/*
 * Stand-in for the maker's library: the host language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.mcode;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class MLanguage implements EditorLanguage {

    public static final MLanguage INSTANCE = new MLanguage();

    private MLanguage() {
    }

    public String getMimeType() {
        return "text/x-m";
    }
}

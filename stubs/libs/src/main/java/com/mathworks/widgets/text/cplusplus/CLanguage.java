/*
 * Stand-in for the maker's library: the C language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.cplusplus;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class CLanguage implements EditorLanguage {

    public static final CLanguage INSTANCE = new CLanguage();

    private CLanguage() {
    }

    public String getMimeType() {
        return "text/x-c";
    }
}

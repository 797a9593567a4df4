/*
 * Stand-in for the maker's library: the Java language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.java;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class JavaLanguage implements EditorLanguage {

    public static final JavaLanguage INSTANCE = new JavaLanguage();

    private JavaLanguage() {
    }

    public String getMimeType() {
        return "text/x-java";
    }
}

/*
 * Stand-in for the maker's library: the physical-modelling language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.simscape;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class SimscapeLanguage implements EditorLanguage {

    public static final SimscapeLanguage INSTANCE = new SimscapeLanguage();

    private SimscapeLanguage() {
    }

    public String getMimeType() {
        return "text/x-physical-model";
    }
}

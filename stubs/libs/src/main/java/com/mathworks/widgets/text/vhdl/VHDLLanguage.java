/*
 * Stand-in for the maker's library: the VHDL language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.vhdl;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class VHDLLanguage implements EditorLanguage {

    public static final VHDLLanguage INSTANCE = new VHDLLanguage();

    private VHDLLanguage() {
    }

    public String getMimeType() {
        return "text/x-vhdl";
    }
}

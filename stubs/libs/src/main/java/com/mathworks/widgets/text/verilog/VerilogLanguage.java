/*
 * Stand-in for the maker's library: the Verilog language of the code editor, known by its MIME type.
 */
package com.mathworks.widgets.text.verilog;

import com.mathworks.matlab.api.editor.EditorLanguage;

public final class VerilogLanguage implements EditorLanguage {

    public static final VerilogLanguage INSTANCE = new VerilogLanguage();

    private VerilogLanguage() {
    }

    public String getMimeType() {
        return "text/x-verilog";
    }
}

/* Stand-in for the host program's editor interface (com.mathworks.matlab.api.editor): a language the host's editors know. */
package com.mathworks.matlab.api.editor;

public interface EditorLanguage {
    String getMimeType();
}

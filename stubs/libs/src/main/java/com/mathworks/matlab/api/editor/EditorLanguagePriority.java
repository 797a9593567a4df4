/* Stand-in for the host program's editor interface (com.mathworks.matlab.api.editor): the rank of a language that claims a file extension. */
package com.mathworks.matlab.api.editor;

public enum EditorLanguagePriority {
    PRODUCT
}

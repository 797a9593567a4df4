/*
 * Kind of item a ListTextField edits: plain strings, files or folders.
 */
package com.mathworks.project.impl.settingsui;

public enum ListTextFieldStyle {
    STRINGS,
    FILES,
    DIRECTORIES
}

/*
 * These are the display styles for string parameters; StringWidget builds a combo box for
 * SUGGESTION_BOX.
 */
package com.mathworks.project.impl.settingsui;

public enum StringWidgetStyle {
	FILE_SELECTOR, DIR_SELECTOR, SUGGESTION_BOX, DEFAULT
}

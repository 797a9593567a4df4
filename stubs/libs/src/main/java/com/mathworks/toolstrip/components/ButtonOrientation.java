/*
 * Stand-in for the maker's library: how a toolstrip button places its text against its icon.
 */
package com.mathworks.toolstrip.components;

public enum ButtonOrientation {
    /** Text beside the icon. */
    HORIZONTAL,
    /** Text below the icon. */
    VERTICAL
}

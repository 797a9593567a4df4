/*
 * Three settings a warning can have: ON, OFF or ERROR.
 */
package com.mathworks.project.api;

public enum WarningState {
    ON,
    OFF,
    ERROR
}

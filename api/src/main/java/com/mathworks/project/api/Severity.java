/*
 * Levels of a ValidationMessage; only ERROR texts reach InvalidProjectException messages.
 */
package com.mathworks.project.api;

public enum Severity {
    ERROR,
    WARNING
}

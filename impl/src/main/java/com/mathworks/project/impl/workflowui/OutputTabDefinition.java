/*
 * Immutable pairing of a tab title with a class name. toString returns only the title, so anything
 * showing the object by its string form displays the title.
 */
package com.mathworks.project.impl.workflowui;

public final class OutputTabDefinition {
    private final String fTitle;
    private final String fClassName;

    public OutputTabDefinition(final String title, final String className) {
        fTitle = title;
        fClassName = className;
    }

    public String getTitle() {
        return fTitle;
    }

    public String getClassName() {
        return fClassName;
    }

    @Override
    public String toString() {
        return fTitle;
    }
}

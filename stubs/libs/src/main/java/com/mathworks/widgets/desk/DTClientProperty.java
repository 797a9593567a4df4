/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): client property keys of desktop clients. */
package com.mathworks.widgets.desk;

public final class DTClientProperty {
    public static final String TITLE = "DTClientProperty.Title";

    private DTClientProperty() {
    }
}

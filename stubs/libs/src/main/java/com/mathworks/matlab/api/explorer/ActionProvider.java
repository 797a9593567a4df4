/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): configures the actions for the entries it applies to. */
package com.mathworks.matlab.api.explorer;

public interface ActionProvider {
    boolean isApplicable(FileSystemEntry entry);

    void configureActions(ActionRegistry registry);
}

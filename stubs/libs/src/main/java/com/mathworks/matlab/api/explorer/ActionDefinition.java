/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): one action and the test that enables it. */
package com.mathworks.matlab.api.explorer;

import com.mathworks.util.Predicate;

public interface ActionDefinition {
    void setEnabled(Predicate<ActionInput> enabled);
}

/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the actions a provider configures. */
package com.mathworks.matlab.api.explorer;

public interface ActionRegistry {
    ActionDefinition getAction(CoreActionID id);
}

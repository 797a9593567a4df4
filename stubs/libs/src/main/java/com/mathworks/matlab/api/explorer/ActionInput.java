/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): what an action acts on. */
package com.mathworks.matlab.api.explorer;

import java.util.List;

public interface ActionInput {
    List<?> getSelection();
}

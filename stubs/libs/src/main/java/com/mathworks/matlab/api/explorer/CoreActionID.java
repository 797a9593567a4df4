/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the host's own file actions. */
package com.mathworks.matlab.api.explorer;

public enum CoreActionID {
    OPEN,
    OPEN_OUTSIDE_MATLAB,
    LOCATE_ON_DISK,
    CD_TO_LOCATION
}

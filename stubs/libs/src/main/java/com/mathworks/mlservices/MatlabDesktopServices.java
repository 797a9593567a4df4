/* Stand-in for the host program's desktop services (com.mathworks.mlservices): the host's desktop. */
package com.mathworks.mlservices;

import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.widgets.desk.Desktop;

public final class MatlabDesktopServices {
    private MatlabDesktopServices() {
    }

    public static Desktop getDesktop() {
        return MLDesktop.getInstance();
    }
}

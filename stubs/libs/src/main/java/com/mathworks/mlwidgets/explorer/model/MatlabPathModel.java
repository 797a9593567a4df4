/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model): the host's current folder (com.mathworks.jmi.MatlabPath). */
package com.mathworks.mlwidgets.explorer.model;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.matlab.api.explorer.FileLocation;

public final class MatlabPathModel {
    private static final MatlabPathModel sInstance = new MatlabPathModel();

    private MatlabPathModel() {
    }

    public static MatlabPathModel getInstance() {
        return sInstance;
    }

    public FileLocation getCurrentFolder() {
        return new FileLocation(MatlabPath.getCurrentDirectory());
    }
}

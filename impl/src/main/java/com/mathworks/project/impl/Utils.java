/*
 * Static helpers and string keys for project code: picks the next untitled file name ending in
 * .prj inside a folder, and wraps message text in a fixed-width HTML table for dialogs.
 */
package com.mathworks.project.impl;

import com.mathworks.util.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class Utils
{
    private Utils() { /* non-instantiable */ }

    public static final String DEPFUN_FILESET_EDITOR   = "fileset.depfun";
    public static final String RESOURCE_FILESET_EDITOR = "fileset.resources";
    public static final String MAIN_FILESET_EDITOR     = "fileset.main";
    public static final String ROOTDIR_FILESET_EDITOR  = "fileset.rootdir";

    public static final String PARAM_GUID              = "param.guid";

    public static File getNextAutoProject(File root)
    {
        return FileUtils.getNextUntitledFile(root, ".prj", new FileFilter[0]);
    }

    public static File getNextAutoProject(String root)
    {
        return getNextAutoProject(new File(root));
    }	

    public static String getHTMLStringForMessageDialog(final String bodyText)
    {
        // The 600-pixel cell makes long messages wrap instead of widening the dialog; bodyText is
        // inserted as is, so any markup in it is rendered.
        return "<html>" +
            "<TABLE WIDTH=100% BORDER=0 CELLPADDING=0 CELLSPACING=0>" +
            "<TR><TD WIDTH=600>" +
            "<P ALIGN=LEFT>" + bodyText + "</P>" +
            "</TD></TR>" +
            "</TABLE>" +
            "</html>";
    }
}

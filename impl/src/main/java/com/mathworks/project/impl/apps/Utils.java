package com.mathworks.project.impl.apps;

import com.mathworks.util.FileUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Static helpers and configuration keys for the apps target; never instantiated.
 */
public class Utils {
    /**
     * Configuration items
     */
    public static final String TARGET_KEY      = "target.mlapps";
    public static final String DEPFUN_FILESET_EDITOR = "fileset.depfun";
    public static final String RESOURCE_FILESET_EDITOR = "fileset.resources";
    public static final String MAIN_FILESET_EDITOR = "fileset.main";

    public static final String PARAM_GUID                         = "param.guid";

    private Utils() {
    }

    /**
     * Get next untitled project file name
     * @param fileStartDir - directory
     * @return untitled project file name
     */
    public static File getNextAutoProject(File fileStartDir) {
        // An empty filter array applies no filtering to the candidate names.
        return FileUtils.getNextUntitledFile(fileStartDir, ".prj", new FileFilter[0]);
    }

    /**
     * Get next untitled project file name
     * @param folderName - directory
     * @return untitled project file name
     */
    public static File getNextAutoProject(String folderName) {
        return getNextAutoProject(new File(folderName));
    }

    /**
     * Wraps the text in a fixed 600-wide table cell so long messages wrap in a dialog. s is
     * inserted as is, so any markup in it is rendered.
     */
    public static String getHTMLStringForMessageDialog(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<TABLE WIDTH=100% BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        sb.append("<TR><TD WIDTH=600>");
            sb.append("<P ALIGN=LEFT>").append(s).append("</P>");
        sb.append("</TD></TR>");
        sb.append("</TABLE>");
        sb.append("</html>");
        return sb.toString();
    }

}

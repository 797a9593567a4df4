/*
 * Holds typed user preferences in one shared group. The last opened project is cached in static
 * fields, so the stored path is read only once per load of this class and rewritten on each set.
 */
package com.mathworks.project.impl;

import java.io.File;

/**
 * User preferences.
 */
public final class ProjectPrefs {

    private ProjectPrefs() {
    }

    /**
     * Every preference below is created in this one group, so they are stored together.
     */
    private static final TypeSafePref.Group GROUP = new TypeSafePref.Group(ProjectPrefs.class, "DeployTool");

    public static final TypeSafePref.String LAST_SELECTED_TARGET_KEY = new TypeSafePref.String(GROUP);
    public static final TypeSafePref.StringArray RECENT_PROJECTS = new TypeSafePref.StringArray(GROUP);
    public static final TypeSafePref.Boolean SHOW_PROGRESS_DETAILS = new TypeSafePref.Boolean(GROUP);
    public static final TypeSafePref.String LAST_OPEN_FILE = new TypeSafePref.String(GROUP);
    public static final TypeSafePref.Integer PROGRESS_WIDTH = new TypeSafePref.Integer(GROUP);
    public static final TypeSafePref.Integer PROGRESS_HEIGHT = new TypeSafePref.Integer(GROUP);
    public static final TypeSafePref.Integer ANT_HEAP_LIMIT = new TypeSafePref.Integer(GROUP);

    private static boolean sLastOpenProjectRead;
    private static File sLastOpenProject;

    /**
     * The stored project is read, and the preference cleared, on the first call only; later calls
     * return the in-memory value, which setLastOpenProject also updates. Null when none is stored.
     */
    public static synchronized File getLastOpenProject() {
        if (!sLastOpenProjectRead) {
            sLastOpenProjectRead = true;
            final String path = LAST_OPEN_FILE.get();
            // Clearing right after reading means that, unless setLastOpenProject runs later, the
            // next launch finds no project to reopen.
            LAST_OPEN_FILE.set("");
            if (path != null && path.length() > 0) {
                sLastOpenProject = new File(path);
            }
        }
        return sLastOpenProject;
    }

    public static synchronized void setLastOpenProject(final File file) {
        // Marking as read stops a later first call to getLastOpenProject from reading and clearing
        // the path just stored.
        sLastOpenProjectRead = true;
        sLastOpenProject = file;
        // The file must not be null, since its absolute path is stored.
        LAST_OPEN_FILE.set(file.getAbsolutePath());
    }
}

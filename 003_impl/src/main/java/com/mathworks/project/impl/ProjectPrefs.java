package com.mathworks.project.impl;

/**
 * User preferences.
 */
public final class ProjectPrefs {

    /**
     * Holds only static preference keys and is never instantiated.
     */
    private ProjectPrefs() {
    }

    /**
     * Every preference below is stored in this one "DeployTool" group, keyed by this class.
     */
    private static final TypeSafePref.Group GROUP = new TypeSafePref.Group(ProjectPrefs.class, "DeployTool");

    public static final TypeSafePref.String LAST_SELECTED_TARGET_KEY = new TypeSafePref.String(GROUP);
    public static final TypeSafePref.StringArray RECENT_PROJECTS = new TypeSafePref.StringArray(GROUP);
    public static final TypeSafePref.Boolean SHOW_PROGRESS_DETAILS = new TypeSafePref.Boolean(GROUP);
    public static final TypeSafePref.String LAST_OPEN_FILE = new TypeSafePref.String(GROUP);
    public static final TypeSafePref.Integer PROGRESS_WIDTH = new TypeSafePref.Integer(GROUP);
    public static final TypeSafePref.Integer PROGRESS_HEIGHT = new TypeSafePref.Integer(GROUP);
    public static final TypeSafePref.Integer ANT_HEAP_LIMIT = new TypeSafePref.Integer(GROUP);
}

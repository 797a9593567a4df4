/*
 * Manages deployment projects stored as XML files: it creates, loads, saves, closes and converts
 * them, and keeps the list of recently used projects in preferences. Loading reads a file through
 * getStandardProjectXml, which accepts the standard root element directly or tries each target's
 * input stylesheet. loadStandardProject then upgrades that XML to the plugin's current version and
 * fills a Configuration from its parameters, profiles, file sets and workflow. Saving takes the
 * reverse path through configurationToXml and the serialize methods, with paths rewritten as root
 * aliases; the same writer code, under other XmlGenerationContext flags, builds the fuller XML
 * given to stylesheets. Three static maps tie a project to its save error handler, auto-save
 * handler and preferences watcher; create and load register a project, and removeRegistrations
 * drops it on close or on a failed load.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.FileSystemUtils;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.InvalidFormatException;
import com.mathworks.project.api.ProjectApi;
import com.mathworks.project.api.UnavailableTargetException;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.ProjectPrefs;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.services.Prefs;
import com.mathworks.util.Converter;
import com.mathworks.util.DeferrableRetriever;
import com.mathworks.util.MRUList;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ProjectManager {
    /**
     * Fallback save error handler for any project without its own entry in
     * sProjectSaveErrorHandlers; it is read and written without a lock.
     */
    private static SaveErrorHandler sSaveErrorHandler;
    /**
     * Weak, so a closed project's handler goes with the project.
     */
    private static final Map<Project, SaveErrorHandler> sProjectSaveErrorHandlers = new WeakHashMap<>();
    /**
     * Auto-save handler for each persistent open project, guarded by its own monitor. Its key set
     * also serves as the registry of open projects that createTypeRetriever searches, so only
     * projects with auto-save installed are found there.
     */
    private static final Map<Project, AutoSaveHandler> sAutoSaveHandlers = new HashMap<>();
    /**
     * Preferences watcher for each project, filled by installPrefsWatcher for created projects and
     * non-temporary loads, and read through getPrefsWatcher when the prefs section is written;
     * guarded by its own monitor.
     */
    private static final Map<Project, PrefsWatcher> sPrefWatchers = new HashMap<>();
    /**
     * Recent project files; this list's monitor also guards sRecentProjectListListeners and every
     * read or change of the list.
     */
    private static final MRUList<File> sRecentProjectList;
    private static final List<ChangeListener> sRecentProjectListListeners;
    /**
     * Root element of the standard project format; the methods below compare against the same text
     * as a literal, as they do with the legacy root tag that follows.
     */
    public static final String PROJECT_ROOT_TAG = "deployment-project";
    public static final String LEGACY_DEPLOYMENT_PROJECT_ROOT_TAG = "project";
    public static final String LEGACY_VERSION = "legacy";
    static final String TEMPLATE_KEY_ATTRIBUTE = "template-key";
    static final String TEMPLATE_NAME_ATTRIBUTE = "template-name";
    static final String TEMPLATE_FILE_ATTRIBUTE = "template-file";
    /**
     * Set by init when MATLAB is available and the fixed-point toolbox's Contents.m exists under
     * its root; writeMatlabSection then lists that toolbox.
     */
    private static boolean sHasFixedPointToolbox;

    private ProjectManager() {
    }

    /**
     * Registers plugins, installs the ProjectApi implementation and reloads the recent list from
     * preferences. It runs from the static initializer; calling it again clears and rebuilds the
     * list and installs a new ProjectApi instance.
     */
    public static void init() {
        PluginManager.init();
        ProjectApi.setInstance(new ProjectApiImpl());
        synchronized (sRecentProjectList) {
            sRecentProjectList.clear();
            String[] recentPaths = ProjectPrefs.RECENT_PROJECTS.get();

            // Paths are added from last to first, the reverse of the order saveRecentProjectList
            // writes them, so the path stored first is the last one added.
            for(int i = recentPaths.length - 1; i >= 0; --i) {
                sRecentProjectList.add(new File(recentPaths[i]));
            }

        }
        sHasFixedPointToolbox = Matlab.isMatlabAvailable() && (new File(Matlab.matlabRoot(), "toolbox/fixedpoint/fixedpoint/Contents.m")).exists();
    }

    /**
     * Blocks until the project's auto-save handler is idle. The handler is looked up under the map
     * lock but waited on outside it, so other threads can register or remove handlers meanwhile; a
     * project without a handler, such as a temporary or closed one, returns at once.
     */
    public static void waitForSave(Project project) {
        AutoSaveHandler handler;
        synchronized (sAutoSaveHandlers) {
            handler = sAutoSaveHandlers.get(project);
        }
        if (handler != null) {
            handler.waitForIdle();
        }

    }

    /**
     * Asks the auto-save handler for a save and then waits for it to go idle, so the write has
     * happened when this returns; it expects a project that has auto-save installed.
     */
    public static void forceSave(Project project) {
        AutoSaveHandler handler;
        synchronized (sAutoSaveHandlers) {
            handler = sAutoSaveHandlers.get(project);
        }
        handler.requestSave();
        handler.waitForIdle();
    }

    /**
     * Listeners are held under the recent list's monitor and are told of every change written by
     * saveRecentProjectList.
     */
    public static void addRecentProjectListListener(ChangeListener listener) {
        synchronized (sRecentProjectList) {
            sRecentProjectListListeners.add(listener);
        }
    }

    public static void removeRecentProjectListListener(ChangeListener listener) {
        synchronized (sRecentProjectList) {
            sRecentProjectListListeners.remove(listener);
        }
    }

    /**
     * Adds the file, then at once writes the whole list back to preferences and notifies
     * listeners, all under one lock.
     */
    public static void addRecentProject(File file) {
        synchronized (sRecentProjectList) {
            sRecentProjectList.add(file);
            saveRecentProjectList();
        }
    }

    public static void removeRecentProject(File file) {
        synchronized (sRecentProjectList) {
            sRecentProjectList.remove(file);
            saveRecentProjectList();
        }
    }

    /**
     * Its callers already hold the list lock; Java monitors are reentrant, so taking it again is
     * harmless. Writes absolute paths in iteration order, then calls each listener while still
     * holding the lock, each with a new ChangeEvent whose source is the ProjectManager class.
     */
    private static void saveRecentProjectList() {
        synchronized (sRecentProjectList) {
            String[] paths = new String[sRecentProjectList.size()];
            Iterator iterator = sRecentProjectList.iterator();

            for(int i = 0; i < paths.length; ++i) {
                paths[i] = ((File)iterator.next()).getAbsolutePath();
            }

            ProjectPrefs.RECENT_PROJECTS.set(paths);
            Iterator listenerIterator = sRecentProjectListListeners.iterator();

            while(listenerIterator.hasNext()) {
                ChangeListener listener = (ChangeListener)listenerIterator.next();
                listener.stateChanged(new ChangeEvent(ProjectManager.class));
            }

        }
    }

    /**
     * Returns, in list order, up to maxCount files that still exist; missing files are skipped and
     * do not count. Because count is compared only after it has been incremented to at least 1, a
     * maxCount of zero or less never matches, so maxCount 0 with three existing files returns all
     * three.
     */
    public static List<File> getRecentProjects(int maxCount) {
        synchronized (sRecentProjectList) {
            int count = 0;
            ArrayList result = new ArrayList();
            Iterator iterator = sRecentProjectList.iterator();

            while(iterator.hasNext()) {
                File file = (File)iterator.next();
                if (file.exists()) {
                    result.add(file);
                    ++count;
                    if (count == maxCount) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    public static void setSaveErrorHandler(SaveErrorHandler handler) {
        sSaveErrorHandler = handler;
    }

    public static SaveErrorHandler getSaveErrorHandler() {
        return sSaveErrorHandler;
    }

    /**
     * Replaces any earlier handler stored for the same project; getSaveErrorHandler(Project)
     * consults this map before the fallback.
     */
    public static void setSaveErrorHandler(Project project, SaveErrorHandler handler) {
        synchronized (sProjectSaveErrorHandlers) {
            sProjectSaveErrorHandlers.put(project, handler);
        }
    }

    /**
     * The project's own handler, else the one set for all projects.
     */
    public static SaveErrorHandler getSaveErrorHandler(Project project) {
        synchronized (sProjectSaveErrorHandlers) {
            SaveErrorHandler handler = sProjectSaveErrorHandlers.get(project);
            return handler != null ? handler : sSaveErrorHandler;
        }
    }

    /**
     * Whether a save requested for a closed project throws rather than being dropped; it does
     * when assertions are enabled.
     */
    static boolean isErrorOnInvalidSave() {
        return ProjectManager.class.desiredAssertionStatus();
    }

    /**
     * Returns null for a project loaded as temporary, since only create and non-temporary loads
     * register a watcher; writePrefsSection then falls back to the prefdir element.
     */
    static PrefsWatcher getPrefsWatcher(Project project) {
        synchronized (sPrefWatchers) {
            return sPrefWatchers.get(project);
        }
    }

    /**
     * Strips the text from the last '.' (character code 46) in the file name: "build.prj" gives
     * "build", "a.b.prj" gives "a.b", and a name without a dot is returned whole.
     */
    public static String getConfigurationName(File file) {
        int dotIndex = file.getName().lastIndexOf(46);
        return dotIndex >= 0 ? file.getName().substring(0, dotIndex) : file.getName();
    }

    /**
     * Creates ___temp___.prj in the JVM working directory with open code run and persistence off,
     * so nothing is written and no auto-save is installed; create still registers a preferences
     * watcher for it.
     */
    public static Project createTemporary(Target target) {
        return create(new File(new File(System.getProperty("user.dir")), "___temp___.prj"), target, true, false);
    }

    public static Project create(File file, Target target) {
        return create(file, target, true);
    }

    public static Project create(File file, Target target, boolean runOpenCode) {
        return create(file, target, runOpenCode, true);
    }

    /**
     * Builds a new project in a fixed order: register a watcher, build the configuration,
     * normalize each of the target's file sets, save when persistent, finish loading, run open
     * code, then install auto-save when persistent. With persistent false nothing is saved and no
     * auto-save handler exists, so waitForSave returns at once for it.
     */
    public static Project create(File file, Target target, boolean runOpenCode, boolean persistent) {
        Project project = new Project(file, (Icon)null);
        installPrefsWatcher(project, target);
        Configuration configuration = new Configuration(getConfigurationName(file), target, project);
        Iterator iterator = target.getFileSets().iterator();

        while(iterator.hasNext()) {
            FileSetDefinition definition = (FileSetDefinition)iterator.next();
            configuration.getFileSet(definition.getKey()).normalize();
        }

        if (persistent) {
            try {
                save(project);
            } catch (IOException e) {
                // The watcher registered above is removed and the failure goes to the fallback
                // handler, not a per-project one, before null is returned.
                removeRegistrations(project);
                getSaveErrorHandler().saveFailed(project, e);
                return null;
            }
        }

        configuration.loadingFinished();
        // Open code receives the project with true as its second argument; closeAndCreate passes
        // runOpenCode false here and evaluates it itself after the old project is closed.
        if (runOpenCode && target.getProjectOpenCode() != null) {
            target.getProjectOpenCode().evaluate(project, true);
        }

        if (persistent) {
            installAutoSave(project);
        }

        return project;
    }

    /**
     * Loads the new project before closing the old one, so a load that throws leaves the old
     * project open. Open code is suppressed during the load and evaluated only after the UI
     * callback has run and the old project is closed. It refuses the event dispatch thread because
     * closeWithUiCallback waits for work it queues onto that thread.
     */
    public static Project closeAndOpen(Project oldProject, Runnable uiCallback, final File file) throws InvalidFormatException, UnavailableTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method is not safe to invoke on the EDT.");
        } else {
            Project newProject = load(file, false, false);
            if (oldProject != null) {
                closeWithUiCallback(oldProject, uiCallback);
            }

            Target target = newProject.getConfiguration().getTarget();
            if (target.getProjectOpenCode() != null) {
                target.getProjectOpenCode().evaluate(newProject, true);
            }

            return newProject;
        }
    }

    /**
     * Same order as closeAndOpen with create in place of load; when create returns null after a
     * failed save, the old project stays open and null is returned.
     */
    public static Project closeAndCreate(Project oldProject, Runnable uiCallback, File file, Target target) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("This method is not safe to invoke on the EDT.");
        } else {
            Project newProject = create(file, target, false);
            if (newProject == null) {
                return newProject;
            } else {
                if (oldProject != null) {
                    closeWithUiCallback(oldProject, uiCallback);
                }

                Target newTarget = newProject.getConfiguration().getTarget();
                if (newTarget.getProjectOpenCode() != null) {
                    newTarget.getProjectOpenCode().evaluate(newProject, true);
                }

                return newProject;
            }
        }
    }

    /**
     * Runs the UI callback on the event dispatch thread and waits on a one-count latch, so the
     * callback finishes before the project is closed with close code enabled. An interrupt while
     * waiting becomes an IllegalStateException and the project is not closed.
     */
    private static void closeWithUiCallback(final Project project, final Runnable uiCallback) {
        final CountDownLatch latch = new CountDownLatch(1);
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                uiCallback.run();
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }

        close(project, true);
    }

    /**
     * Removes the auto-save and watcher registrations first, then evaluates the target's close
     * code, if any, passing runCloseCode through to it.
     */
    public static void close(Project project, boolean runCloseCode) {
        removeRegistrations(project);

        MatlabExpression closeCode = project.getConfiguration().getTarget().getProjectCloseCode();
        if (closeCode != null) {
            closeCode.evaluate(project, runCloseCode);
        }

    }

    /**
     * Supplies a project file's target to the callback. An open project with the same file answers
     * from memory; otherwise the file is parsed and any registered target, licensed or not, is
     * accepted, and null is passed when the file is not a project or its target is unavailable.
     * The callback can run while the auto-save map lock is held.
     */
    public static DeferrableRetriever<Target> createTypeRetriever(final FileSystemEntry entry) {
        return new DeferrableRetriever<Target>() {
            public void run(ParameterRunnable<Target> callback, Runnable deferredCallback) {
                // A project that is already open supplies its target directly.
                if (entry.isReal()) {
                    synchronized (ProjectManager.sAutoSaveHandlers) {
                        File projectFile = entry.getLocation().toFile();
                        Iterator iterator = ProjectManager.sAutoSaveHandlers.keySet().iterator();

                        while(iterator.hasNext()) {
                            // Matching uses File equality, so the same file reached through a
                            // different path string is not found here and falls through to
                            // parsing.
                            Project project = (Project)iterator.next();
                            if (project.getFile().equals(projectFile)) {
                                callback.run(project.getConfiguration().getTarget());
                                return;
                            }
                        }
                    }
                }

                try {
                    // The XML is checked first, then getTarget(File) reads the file a second time
                    // through the real file system to get the target key.
                    if (ProjectManager.getStandardProjectXml(entry, false) != null) {
                        callback.run(ProjectManager.getTarget(entry.getLocation().toFile()));
                    } else {
                        callback.run(null);
                    }
                } catch (UnavailableTargetException e) {
                    callback.run(null);
                }

            }
        };
    }

    /**
     * True when the root element is the standard or the legacy tag; any read or parse failure
     * gives false instead of an exception.
     */
    public static boolean isProject(File file) {
        try {
            XmlReader reader = XmlApi.getInstance().read(file);
            return reader.getCurrentElementName().equals("deployment-project") || reader.getCurrentElementName().equals("project");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the file has the standard root, a configuration target attribute naming a
     * known target, and ProjectVersionUtils reports that it cannot be converted to that plugin's
     * current version; a legacy root or unknown target gives false.
     */
    public static boolean isUnsupportedProjectVersion(File file) throws IOException {
        XmlReader reader = XmlApi.getInstance().read(file);
        if (reader.getCurrentElementName().equals("deployment-project")) {
            String targetKey = reader.getChild(new String[]{"configuration"}).readAttribute("target");
            if (targetKey != null) {
                Target target = PluginManager.getTarget(targetKey);
                if (target != null && !ProjectVersionUtils.canConvertToVersion(reader, target.getPlugin(), target.getPlugin().getVersion())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false for the standard root and true when some target's input stylesheet turns the
     * file into it. A stylesheet failure is ignored and the next target is tried; when none works,
     * a legacy root raises UnavailableTargetException and any other root InvalidFormatException.
     */
    public static boolean isNonStandardProjectFormat(File file) throws IOException, InvalidFormatException, UnavailableTargetException {
        XmlReader reader = XmlApi.getInstance().read(file);
        if (reader.getCurrentElementName().equals("deployment-project")) {
            return false;
        } else {
            Iterator iterator = PluginManager.getTargets().iterator();

            while(iterator.hasNext()) {
                Target target = (Target)iterator.next();
                if (target.getProjectXslIn() != null) {
                    try {
                        XmlReader transformed = XmlApi.getInstance().read(XMLUtils.transform(reader.getXML(), target.getProjectXslIn()));
                        if (transformed.getCurrentElementName().equals("deployment-project")) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (reader.getCurrentElementName().equals("project")) {
                throw new UnavailableTargetException("This is a legacy deployment project and MATLAB Compiler is not installed");
            } else {
                throw new InvalidFormatException("Unrecognized format", file);
            }
        }
    }

    /**
     * Reads the target key from the configuration child; a null reader or a missing attribute
     * gives null, and licensedOnly chooses between licensed and all registered targets.
     */
    private static Target getTarget(XmlReader reader, boolean licensedOnly) {
        if (reader == null) {
            return null;
        } else {
            String targetKey = reader.getChild(new String[]{"configuration"}).readAttribute("target");
            if (targetKey == null) {
                return null;
            } else {
                return licensedOnly ? PluginManager.getLicensedTarget(targetKey) : PluginManager.getTarget(targetKey);
            }
        }
    }

    /**
     * Looks up among all targets, not only licensed ones, and turns read failures and an
     * unavailable target into null.
     */
    public static Target getTarget(File file) {
        try {
            return getTarget(getStandardProjectXml(RealFileSystem.getInstance().getEntry(new FileLocation(file)), false), false);
        } catch (UnavailableTargetException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the entry as UTF-8 text and returns a reader on standard-format XML, converting other
     * formats with the first target stylesheet whose output has the standard root; licensedOnly
     * limits the search to licensed targets. An unreadable entry or an unrecognized non-legacy
     * root returns null, while a legacy root that no stylesheet converts throws
     * UnavailableTargetException.
     */
    private static XmlReader getStandardProjectXml(FileSystemEntry entry, boolean licensedOnly) throws UnavailableTargetException {
        XmlReader reader;
        try {
            reader = XmlApi.getInstance().read(FileSystemUtils.readText(entry, "UTF8"));
        } catch (IOException e) {
            return null;
        }

        if (reader.getCurrentElementName().equals("deployment-project")) {
            return reader;
        } else {
            Iterator iterator = (licensedOnly ? PluginManager.getLicensedTargets() : PluginManager.getTargets()).iterator();

            while(iterator.hasNext()) {
                Target target = (Target)iterator.next();
                if (target.getProjectXslIn() != null) {
                    try {
                        XmlReader transformed = XmlApi.getInstance().read(XMLUtils.transform(reader.getXML(), target.getProjectXslIn()));
                        if (transformed.getCurrentElementName().equals("deployment-project")) {
                            return transformed;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (reader.getCurrentElementName().equals("project")) {
                throw new UnavailableTargetException("This is a legacy deployment project and MATLAB Compiler is not installed");
            } else {
                return null;
            }
        }
    }

    /**
     * Loads a project for normal use: the XML is read through licensed targets only, and target
     * keys are resolved with getLicensedTarget. With temporary set, no watcher or auto-save is
     * registered; an unreadable or unrecognized file becomes InvalidFormatException.
     */
    public static Project load(File file, boolean temporary, boolean runOpenCode) throws InvalidFormatException, UnavailableTargetException {
        Object unused = null;

        XmlReader projectXml;
        try {
            projectXml = getStandardProjectXml(RealFileSystem.getInstance().getEntry(new FileLocation(file)), true);
        } catch (IOException e) {
            throw new InvalidFormatException("Could not read file: ", file);
        }

        if (projectXml == null) {
            throw new InvalidFormatException("Could not read file: ", file);
        } else {
            return loadStandardProject(file, projectXml, temporary, runOpenCode, (Icon)null, new Converter<String, Target>() {
                public Target convert(String targetKey) {
                    return PluginManager.getLicensedTarget(targetKey);
                }
            });
        }
    }

    /**
     * Checks the root, configuration element and target key, converts the XML to the target
     * plugin's current version, then fills a new Configuration from the converted XML. The key is
     * read again from the converted XML and that key's target is the one used, so a conversion
     * that renames the target takes effect. Errors raised before the Project is built leave
     * nothing registered.
     */
    public static Project loadStandardProject(File file, XmlReader reader, boolean temporary, boolean runOpenCode, Icon icon, Converter<String, Target> targetConverter) throws InvalidFormatException, UnavailableTargetException {
        if (!reader.getCurrentElementName().equals("deployment-project")) {
            throw new InvalidFormatException("Unrecognized root element: " + reader.getCurrentElementName(), file);
        } else {
            XmlReader configurationXml = reader.getChild(new String[]{"configuration"});
            if (!configurationXml.isPresent()) {
                throw new InvalidFormatException("Missing configuration element", file);
            } else {
                String targetKey = configurationXml.readAttribute("target");
                if (targetKey == null) {
                    throw new InvalidFormatException("Missing target attribute on configuration", file);
                } else {
                    Target originalTarget = (Target)targetConverter.convert(targetKey);
                    if (originalTarget == null) {
                        throw new UnavailableTargetException(targetKey);
                    } else {
                        Target target;
                        try {
                            configurationXml = ProjectVersionUtils.convertToVersion(reader, originalTarget.getPlugin(), originalTarget.getPlugin().getVersion()).getChild(new String[]{"configuration"});
                            String convertedTargetKey = configurationXml.readAttribute("target");
                            if (convertedTargetKey == null) {
                                throw new InvalidFormatException("Missing target attribute on configuration", file);
                            }

                            target = (Target)targetConverter.convert(convertedTargetKey);
                            if (target == null) {
                                throw new UnavailableTargetException(convertedTargetKey);
                            }
                        } catch (IOException e) {
                            throw new InvalidFormatException("Cannot read version translation files needed to load the project.", file);
                        }

                        Project project = new Project(file, icon);
                        // Temporary loads get no watcher, so getPrefsWatcher returns null for them
                        // and their prefs section holds only prefdir.
                        if (!temporary) {
                            installPrefsWatcher(project, target);
                        }

                        Configuration configuration = new Configuration(getConfigurationName(file), target, project);
                        String packageLocation = configurationXml.readAttribute("preferred-package-location");
                        String packageType = configurationXml.readAttribute("preferred-package-type");
                        String buildChecksum = configurationXml.readAttribute("build-checksum");
                        // A blank or whitespace-only location is ignored; any other is trimmed
                        // before use.
                        if (packageLocation != null && packageLocation.trim().length() > 0) {
                            configuration.setPreferredPackageLocation(new File(packageLocation.trim()));
                        }

                        // A package type the target does not know is dropped without failing the
                        // load.
                        if (packageType != null && target.getPackageTypeByKey(project, packageType) != null) {
                            configuration.setPreferredPackageType(target.getPackageTypeByKey(project, packageType));
                        }

                        if (buildChecksum != null) {
                            configuration.setBuildChecksum(buildChecksum);
                        }

                        // A file set that fails validation unregisters the project, whose watcher
                        // is already installed, before the error is rethrown as
                        // InvalidFormatException.
                        Iterator iterator = target.getFileSets().iterator();

                        while(iterator.hasNext()) {
                            FileSetDefinition definition = (FileSetDefinition)iterator.next();
                            FileSetInstance fileSet = configuration.getFileSet(definition.getKey());

                            try {
                                deserializeFileSet(file, configuration, configurationXml, definition, fileSet);
                                fileSet.normalize();
                            } catch (InvalidFileSetException e) {
                                removeRegistrations(project);
                                throw new InvalidFormatException(e, file);
                            }
                        }

                        // Names of parameters listed under the configuration's unset element;
                        // these keep their defaults even when a value element is present, since
                        // saving writes values for some unset params too.
                        final TreeSet unsetKeys = new TreeSet();
                        configurationXml.getChild(new String[]{"unset"}).loop(new XmlLooper() {
                            public void iterate(XmlReader element) {
                                unsetKeys.add(element.getCurrentElementName());
                            }
                        }, new String[0]);
                        XmlReader profileXml = configurationXml.getChild(new String[]{"profile"});
                        ProfileManager profileManager = configuration.getProfileManager();

                        // Each profile element is read in turn; a missing key attribute or an
                        // unknown profile key is skipped, and values apply only to params the
                        // profile supports.
                        while(profileXml.isPresent()) {
                            String profileKey = profileXml.readAttribute("key");
                            if (profileKey != null) {
                                Profile profile = target.getProfile(profileKey);
                                final HashSet profileUnsetKeys = new HashSet();
                                profileXml.getChild(new String[]{"unset"}).loop(new XmlLooper() {
                                    public void iterate(XmlReader element) {
                                        profileUnsetKeys.add(element.getCurrentElementName());
                                    }
                                }, new String[0]);
                                if (profile != null) {
                                    // Every child except the profile's own unset element is a
                                    // value named after its parameter; keys in that unset list are
                                    // skipped, and a value that fails to deserialize is dropped,
                                    // leaving the profile without a value for it.
                                    for(XmlReader valueXml = profileXml.getChild(new String[0]); valueXml.isPresent(); valueXml = valueXml.next()) {
                                        String paramKey = valueXml.getCurrentElementName();
                                        if (!paramKey.equals("unset") && !profileUnsetKeys.contains(paramKey)) {
                                            Param param = target.getParam(paramKey);
                                            if (param != null && profileManager.hasProfileSupport(profile, param)) {
                                                try {
                                                    profileManager.setProfileValue(profile, param, param.getType().deserialize(project, param, valueXml));
                                                } catch (InvalidParameterValueException e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            profileXml = profileXml.next();
                        }

                        // Top-level values are read for each param of each param set; an absent
                        // element or one that fails to deserialize leaves whatever value the
                        // configuration already has.
                        iterator = target.getParamSets().iterator();

                        while(iterator.hasNext()) {
                            ParamSet paramSet = (ParamSet)iterator.next();
                            Iterator paramIterator = paramSet.getParams().iterator();

                            while(paramIterator.hasNext()) {
                                Param param = (Param)paramIterator.next();
                                if (!unsetKeys.contains(param.getKey())) {
                                    XmlReader paramXml = configurationXml.getChild(new String[]{param.getKey()});
                                    if (paramXml.isPresent()) {
                                        try {
                                            Object value = param.getType().deserialize(project, param, paramXml);
                                            configuration.setParamAsObject(param.getKey(), value);
                                        } catch (InvalidParameterValueException e) {
                                        }
                                    }
                                }
                            }
                        }

                        // loadingFinished is called only after every value is set; open code runs
                        // after that, and auto-save is installed last for non-temporary loads.
                        readWorkflowSection(target, configurationXml, configuration);
                        configuration.loadingFinished();
                        if (runOpenCode && target.getProjectOpenCode() != null) {
                            target.getProjectOpenCode().evaluate(project, true);
                        }

                        if (!temporary) {
                            installAutoSave(project);
                        }

                        // When called on the MATLAB thread while the configuration still has
                        // pending MATLAB defaults, the load is undone by unregistering the project
                        // and an IllegalStateException is thrown in place of returning it.
                        if (Matlab.isMatlabAvailable() && NativeMatlab.nativeIsMatlabThread() && project.getConfiguration().hasPendingMatlabDefaults()) {
                            removeRegistrations(project);
                            throw new IllegalStateException("Not all MATLAB loads have finished");
                        } else {
                            return project;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores each step's skipped flag from step elements with key and skipped attributes; only
     * the exact text "true" marks a step skipped, and steps missing either attribute or unknown to
     * the workflow are ignored. Nothing is read when the target has no workflow.
     */
    private static void readWorkflowSection(final Target target, XmlReader reader, final Configuration configuration) {
        if (target.getWorkflow() != null) {
            reader.getChild(new String[]{"workflow"}).loop(new XmlLooper() {
                public void iterate(XmlReader step) {
                    String skipped = step.readAttribute("skipped");
                    String key = step.readAttribute("key");
                    if (key != null && skipped != null) {
                        WorkflowStep workflowStep = target.getWorkflow().getStepByKey(key);
                        if (workflowStep != null) {
                            configuration.setWorkflowStepSkipped(workflowStep, skipped.equals("true"));
                        }
                    }

                }
            }, new String[]{"step"});
        }

    }

    /**
     * Collects the generic validator's messages first, then the target's own, in one list.
     */
    public static List<ValidationMessage> validate(Project project, boolean strict) {
        ArrayList messages = new ArrayList();
        messages.addAll((new BasicValidator(strict)).validate(project.getConfiguration()));
        messages.addAll(project.getConfiguration().getTarget().validate(project));
        return messages;
    }

    /**
     * Returns false, writing nothing, when the XML cannot be converted to the plugin's save
     * version.
     */
    static boolean save(Project project) throws IOException {
        // Builds the XML with file aliases and without prefs or command-line adapters, stamping
        // the plugin key and version on the root. The target's output stylesheet, when present, is
        // applied in place of version conversion; otherwise the XML is converted from the plugin's
        // version to its save version.
        XmlWriter writer = XmlApi.getInstance().create("deployment-project");
        Plugin plugin = project.getConfiguration().getTarget().getPlugin();
        writer.writeAttribute("plugin", plugin.getKey());
        writer.writeAttribute("plugin-version", plugin.getVersion());
        configurationToXml(project, writer.createElement("configuration"), new XmlGenerationContext(XmlGenerationFlag.USE_FILE_ALIASES, XmlGenerationFlag.EXCLUDE_PREFS, XmlGenerationFlag.EXCLUDE_COMMAND_LINE_ADAPTERS));
        PrintWriter out = null;

        try {
            String xml = writer.getXML();
            String xslOut = project.getConfiguration().getTarget().getProjectXslOut();
            String outputXml;
            if (xslOut != null) {
                outputXml = XMLUtils.transform(xml, xslOut);
            } else {
                outputXml = ProjectVersionUtils.convertToVersion(xml, plugin, plugin.getVersion(), plugin.getSaveVersion());
            }
            // A null result from the stylesheet or conversion returns before the file is opened,
            // so the file on disk is left as it was.
            if (outputXml == null) {
                return false;
            }

            // PrintWriter does not throw on write errors, so they are detected through checkError
            // after close; closing again in finally has no effect on a closed writer. A file that
            // cannot be opened throws FileNotFoundException to the caller.
            out = new PrintWriter(project.getFile(), "UTF-8");
            out.print(outputXml);
            out.close();
            if (out.checkError()) {
                return false;
            }
        } finally {
            if (out != null) {
                out.close();
            }

        }

        return true;
    }

    static String configurationToXml(Project project) {
        return configurationToXml(project, (PackageType)null, (File)null);
    }

    /**
     * Serializes the configuration, with an optional package type and package file written as
     * attributes and a context holding the given reference set, and returns the XML text.
     */
    public static String configurationToXml(Project project, PackageType packageType, File packageFile) {
        return configurationToXml(project, packageType, packageFile, (GeneratedReferenceSet)null);
    }

    public static String configurationToXml(Project project, PackageType packageType, File packageFile, GeneratedReferenceSet referenceSet) {
        XmlWriter writer = XmlApi.getInstance().create("configuration");
        configurationToXml(project, packageType, packageFile, writer, new XmlGenerationContext(referenceSet));
        return writer.getXML();
    }

    public static XmlReader createStaticXslInput() {
        return createStaticXslInput((Target)null);
    }

    /**
     * Builds XSL input without a project: the MATLAB, prefs and platform sections under a
     * configuration root. A watcher made for the target lives only while the XML is generated and
     * parsed, and the finally block destroys it.
     */
    public static XmlReader createStaticXslInput(Target target) {
        PrefsWatcher watcher = null;
        if (target != null) {
            watcher = new PrefsWatcher(target);
        }

        XmlWriter writer = XmlApi.getInstance().create("configuration");
        writeMatlabSection((Project)null, writer, new XmlGenerationContext());
        writePrefsSection(watcher, writer);
        writePlatformSection(writer);

        try {
            XmlReader result = XmlApi.getInstance().read(writer.getXML());
            return result;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (watcher != null) {
                watcher.destroy();
            }

        }
    }

    /**
     * Parses the generated XSL input back into a reader; an IOException there is rethrown
     * unchecked.
     */
    public static XmlReader configurationToXslInput(Project project) {
        try {
            return XmlApi.getInstance().read(configurationToXslInput(project, new XmlGenerationContext()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the full configuration, the MATLAB section, and a function-params element with one
     * child per map entry, named by the key and holding the value. A null context is replaced by a
     * new default one.
     */
    public static String configurationToXslInput(Project project, XmlGenerationContext context, Map<String, String> functionParams) {
        if (context == null) {
            context = new XmlGenerationContext();
        }

        XmlWriter writer = XmlApi.getInstance().create("configuration");
        configurationToXml(project, writer, context);
        writeMatlabSection(project, writer, context);
        XmlWriter paramsWriter = writer.createElement("function-params");
        Iterator iterator = functionParams.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            paramsWriter.writeText((String)entry.getKey(), new Object[]{entry.getValue()});
        }

        return writer.getXML();
    }

    /**
     * An empty TreeMap produces an empty function-params element.
     */
    static String configurationToXslInput(Project project, XmlGenerationContext context) {
        return configurationToXslInput(project, context, new TreeMap());
    }

    private static void configurationToXml(Project project, XmlWriter writer, XmlGenerationContext context) {
        configurationToXml(project, (PackageType)null, (File)null, writer, context);
    }

    /**
     * Starts an XSL input document holding only the configuration header attributes; callers add
     * the rest.
     */
    static XmlWriter createXslInputRoot(Project project, XmlGenerationContext context) {
        XmlWriter writer = XmlApi.getInstance().create("configuration");
        writeConfigurationHeader(writer, project, context);
        return writer;
    }

    /**
     * Writes the target key and name, the configuration name derived from the file name, the
     * parent directory and the absolute path, then each of the target's extra attributes.
     */
    private static void writeConfigurationHeader(XmlWriter writer, Project project, XmlGenerationContext context) {
        File file = project.getFile();
        String name = getConfigurationName(file);
        Configuration configuration = project.getConfiguration();
        writer.writeAttribute("target", configuration.getTargetKey());
        writer.writeAttribute("target-name", configuration.getTargetName());
        writer.writeAttribute("name", name);
        writer.writeAttribute("location", file.getParentFile());
        writer.writeAttribute("file", file.getAbsolutePath());
        Iterator iterator = project.getConfiguration().getTarget().getExtraAttributes().entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            writer.writeAttribute((String)entry.getKey(), entry.getValue());
        }

    }

    /**
     * Writes one configuration element in a fixed order: header, package attributes, profiles,
     * parameters, unset list, file sets, build deliverables, workflow, MATLAB, platform and prefs.
     * Context flags select what is left out; USE_FILE_ALIASES, the flag save uses, is the only
     * case that writes profile elements and moves profile-supported params into them.
     */
    private static void configurationToXml(Project project, PackageType packageType, File packageFile, XmlWriter writer, XmlGenerationContext context) {
        Configuration configuration = project.getConfiguration();
        File projectFile = project.getFile();
        if (context == null) {
            context = new XmlGenerationContext();
        }

        writeConfigurationHeader(writer, project, context);
        Target target = project.getConfiguration().getTarget();
        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PACKAGE_PREFS) && packageType != null) {
            writer.writeAttribute("package-type", packageType.getKey());
        }

        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PACKAGE_PREFS) && packageFile != null) {
            writer.writeAttribute("package", packageFile.getAbsolutePath());
        }

        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PACKAGE_PREFS) && configuration.getPreferredPackageType() != null) {
            writer.writeAttribute("preferred-package-type", configuration.getPreferredPackageType().getKey());
        }

        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_CHECKSUMS) && configuration.getBuildchecksum() != null) {
            writer.writeAttribute("build-checksum", configuration.getBuildchecksum());
        }

        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PACKAGE_PREFS) && configuration.getPreferredPackageLocation() != null) {
            writer.writeAttribute("preferred-package-location", configuration.getPreferredPackageLocation().getAbsolutePath());
        }

        Iterator iterator;
        // Each profile gets its own values plus an unset list of supported params that have no
        // profile value, so the default written for them is skipped on load; under
        // EXCLUDE_CHECKSUMS, params excluded from checksums stay off that list.
        if (context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES)) {
            ProfileManager profileManager = configuration.getProfileManager();
            iterator = configuration.getTarget().getProfiles().iterator();

            while(iterator.hasNext()) {
                Profile profile = (Profile)iterator.next();
                XmlWriter profileWriter = writer.createElement("profile");
                profileWriter.writeAttribute("key", profile.getKey());
                serializeParameters(configuration, profile, profileWriter, context);
                XmlWriter unsetWriter = profileWriter.createElement("unset");
                Iterator paramSetIterator = target.getParamSets().iterator();

                while(paramSetIterator.hasNext()) {
                    ParamSet paramSet = (ParamSet)paramSetIterator.next();
                    Iterator paramIterator = paramSet.getParams().iterator();

                    while(paramIterator.hasNext()) {
                        Param param = (Param)paramIterator.next();
                        if (profileManager.hasProfileSupport(profile, param) && !profileManager.hasProfileValue(profile, param) && (!context.hasFlag(XmlGenerationFlag.EXCLUDE_CHECKSUMS) || !param.isExcludedFromChecksum())) {
                            unsetWriter.createElement(param.getKey());
                        }
                    }
                }
            }
        }

        // Top-level unset list: a key is written only when its param saves unset values, passes
        // the checksum filter, and, under file aliases, has no profile support, since such params
        // are recorded inside profile elements.
        serializeParameters(configuration, (Profile)null, writer, context);
        XmlWriter unsetWriter = writer.createElement("unset");
        iterator = configuration.getUnsetParamKeys().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            Param param = target.getParam(key);
            if (param.shouldSaveUnsetValue() && (!context.hasFlag(XmlGenerationFlag.EXCLUDE_CHECKSUMS) || !param.isExcludedFromChecksum()) && (!context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES) || !configuration.getProfileManager().hasAnyProfileSupport(param))) {
                unsetWriter.createElement(key);
            }
        }

        // The package file set is left out under EXCLUDE_FILESET_PACKAGE, and file sets excluded
        // from checksums are left out under EXCLUDE_CHECKSUMS.
        iterator = target.getFileSets().iterator();

        while(iterator.hasNext()) {
            FileSetDefinition definition = (FileSetDefinition)iterator.next();
            if ((definition.getKey().compareTo("fileset.package") != 0 || !context.hasFlag(XmlGenerationFlag.EXCLUDE_FILESET_PACKAGE)) && (!definition.isExcludedFromChecksum() || !context.hasFlag(XmlGenerationFlag.EXCLUDE_CHECKSUMS))) {
                serializeFileSet(projectFile, configuration, writer, definition, configuration.getFileSet(definition.getKey()), context);
            }
        }

        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_BUILD_DELIVERABLES)) {
            writeBuildDeliverables(project, writer, context);
        }

        writeWorkflowSection(project, writer);
        writeMatlabSection(project, writer, context);
        writePlatformSection(writer);
        if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PREFS)) {
            writePrefsSection(getPrefsWatcher(project), writer);
        }

    }

    /**
     * Writes one element per param, named by its key. With a profile, only params that profile
     * supports are written, holding the profile value or else the configuration default, and empty
     * when that is null. Without a profile, a param is skipped when its key is excluded, when it
     * is unset and does not save unset values, or when it belongs in profile elements under file
     * aliases; EXCLUDE_CHECKSUMS skips checksum-excluded params in both cases.
     */
    static void serializeParameters(Configuration configuration, Profile profile, XmlWriter writer, XmlGenerationContext context) {
        ProfileManager profileManager = configuration.getProfileManager();
        Project project = configuration.getProject();
        Iterator paramSetIterator = configuration.getTarget().getParamSets().iterator();

        while(paramSetIterator.hasNext()) {
            ParamSet paramSet = (ParamSet)paramSetIterator.next();
            Iterator paramIterator = paramSet.getParams().iterator();

            while(paramIterator.hasNext()) {
                Param param = (Param)paramIterator.next();
                if (!param.isExcludedFromChecksum() || !context.hasFlag(XmlGenerationFlag.EXCLUDE_CHECKSUMS)) {
                    if (profile != null && profileManager.hasProfileSupport(profile, param)) {
                        Object value;
                        if (profileManager.hasProfileValue(profile, param)) {
                            value = profileManager.getProfileValue(profile, param);
                        } else {
                            value = configuration.getParamDefaultValue(param.getKey());
                        }

                        XmlWriter paramWriter = XmlApi.getInstance().create(param.getKey());
                        if (value != null) {
                            // Profile values are always serialized with the alias flag true,
                            // whatever the context holds.
                            param.getType().serialize(project, param, value, paramWriter, true);
                        }

                        writer.writeXML(paramWriter.getXML());
                    } else if (profile == null && !context.isParameterKeyExcluded(param.getKey()) && (param.shouldSaveUnsetValue() || !configuration.getUnsetParamKeys().contains(param.getKey())) && (!context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES) || !profileManager.hasAnyProfileSupport(param))) {
                        // The XML for a non-profile param is cached in the context by key, so
                        // later passes with the same context reuse it without serializing again.
                        String xml = context.getXML(param.getKey());
                        if (xml == null) {
                            XmlWriter paramWriter = XmlApi.getInstance().create(param.getKey());
                            Object value = configuration.getParamAsObject(param.getKey(), context);
                            if (value != null) {
                                param.getType().serialize(project, param, value, paramWriter, context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES));
                            }

                            xml = paramWriter.getXML();
                            context.setXML(param.getKey(), xml);
                        }

                        writer.writeXML(xml);
                    }
                }
            }
        }

    }

    /**
     * With more than one hierarchy level, each child element is an entity read recursively.
     * Otherwise all file children are collected into a sorted set, validated as one batch with
     * validateAdd and added together; an error message aborts with InvalidFileSetException
     * pointing at the file set element.
     */
    static void deserializeFileSet(File projectFile, Configuration configuration, XmlReader reader, FileSetDefinition definition, FileSetInstance instance) throws InvalidFileSetException {
        XmlReader fileSetXml = reader.getChild(new String[]{definition.getKey()});
        XmlReader child;
        if (definition.getHierarchyLevels() > 1) {
            for(child = fileSetXml.getChild(new String[0]); child.isPresent(); child = child.next()) {
                deserializeFileSetEntity(instance, projectFile, configuration, child, (EntityInstance)null);
            }
        } else {
            TreeSet files = new TreeSet();

            for(child = fileSetXml.getChild(new String[]{"file"}); child.isPresent(); child = child.next()) {
                File file = deserializeFile(projectFile, configuration, child, definition, instance);
                files.add(file);
            }

            String error = instance.validateAdd((EntityInstance)null, files, false);
            if (error != null) {
                throw new InvalidFileSetException(definition.getKey(), error, fileSetXml);
            }

            instance.add(files);
        }

    }

    /**
     * Resolves one file element in one of three ways: a special-file key with a known location
     * yields that location and records its reference mode; with no custom data widget and no value
     * attribute, the element text is the path; otherwise the value attribute is the path, the
     * first child becomes custom data, and custom-data-expanded "true" in any case sets the
     * expanded flag. A special-file key whose location is null falls through to the path cases.
     */
    static File deserializeFile(File projectFile, Configuration configuration, XmlReader reader, FileSetDefinition definition, FileSetInstance instance) {
        SpecialFile specialFile = deserializeSpecialFile(reader, definition);
        File specialLocation = specialFile == null ? null : configuration.getSpecialFileLocation(specialFile);
        File result;
        if (specialLocation != null) {
            FileReferenceMode mode = deserializeFileReferenceMode(reader, specialFile);
            instance.setReferenceMode(specialLocation, mode);
            result = specialLocation;
        } else if (definition.getCustomDataWidgetClassName() == null && reader.readAttribute("value") == null) {
            result = relativeLocationToFile(projectFile, reader.readText());
        } else {
            File file = relativeLocationToFile(projectFile, reader.readAttribute("value"));
            result = file;
            XmlReader customData = reader.getChild(new String[0]);
            if (customData.isPresent()) {
                instance.setCustomData(file, customData.getXML());
            }

            String expanded = reader.readAttribute("custom-data-expanded");
            if (expanded != null && expanded.equalsIgnoreCase("true")) {
                instance.setCustomDataExpanded(file, true);
            }
        }

        return result;
    }

    /**
     * Reads one entity element, taking its definition from the parent's definition or from the
     * file set's root level, and requiring a name attribute. The entity is added before its
     * children so nested entities can attach to it; file children are validated and added in one
     * batch after the nested entities are read, and an entity with no files is added without any.
     */
    static void deserializeFileSetEntity(FileSetInstance instance, File projectFile, Configuration configuration, XmlReader reader, EntityInstance parent) throws InvalidFileSetException {
        String key = reader.getCurrentElementName();
        String name = reader.readAttribute("name");
        EntityDefinition definition = parent != null ? parent.getDefinition().getChild(key) : instance.getDefinition().getRootLevelEntity(key);
        if (definition == null) {
            throw new InvalidFileSetException(instance.getDefinition().getKey(), "Invalid entity key: " + key, reader);
        } else if (name == null) {
            throw new InvalidFileSetException(instance.getDefinition().getKey(), "Entity has no name attribute", reader);
        } else {
            EntityInstance entity = new EntityInstance(definition);
            entity.setName(name);
            if (parent != null) {
                instance.addChild(parent, entity);
            } else {
                instance.add(entity);
            }

            TreeSet files = new TreeSet();

            for(XmlReader child = reader.getChild(new String[0]); child.isPresent(); child = child.next()) {
                if (child.getCurrentElementName().equals("file")) {
                    File file = deserializeFile(projectFile, configuration, child, instance.getDefinition(), instance);
                    files.add(file);
                } else {
                    deserializeFileSetEntity(instance, projectFile, configuration, child, entity);
                }
            }

            if (!files.isEmpty()) {
                String error = instance.validateAdd(entity, files, false);
                if (error != null) {
                    throw new InvalidFileSetException(instance.getDefinition().getKey(), error, reader);
                }

                instance.add(entity, files);
            }

        }
    }

    /**
     * Mirrors deserializeFileSet: hierarchical sets write their root entities recursively, and
     * flat ones write each non-subset file, with special-file attributes only for the package file
     * set.
     */
    static void serializeFileSet(File projectFile, Configuration configuration, XmlWriter writer, FileSetDefinition definition, FileSetInstance instance, XmlGenerationContext context) {
        XmlWriter fileSetWriter = writer.createElement(definition.getKey());
        Iterator iterator;
        if (definition.getHierarchyLevels() > 1) {
            iterator = instance.getRootEntities().iterator();

            while(iterator.hasNext()) {
                EntityInstance entity = (EntityInstance)iterator.next();
                serializeFileSetEntity(projectFile, fileSetWriter, instance, entity, context);
            }
        } else {
            Map specialLocations = getSpecialFileLocations(definition, configuration);
            Iterator fileIterator = instance.getNonSubsetFiles().iterator();

            while(fileIterator.hasNext()) {
                File file = (File)fileIterator.next();
                serializeFile(projectFile, definition, instance, fileSetWriter, specialLocations, file, context);
            }
        }

    }

    /**
     * Without file aliases, the file is swapped for the context's reference file and its parent,
     * name and directory flag are written as attributes. Text form or value attribute follows the
     * rule deserializeFile reads by, except that custom data forces the value form only under file
     * aliases. Custom data is looked up by the reference file, but the expanded flag and reference
     * mode by the original file.
     */
    static void serializeFile(File projectFile, FileSetDefinition definition, FileSetInstance instance, XmlWriter writer, Map<SpecialFile, File> specialLocations, File file, XmlGenerationContext context) {
        File referenceFile = file;
        XmlWriter fileWriter = writer.createElement("file");
        if (!context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES)) {
            referenceFile = context.getReferenceFile(definition, file);
            fileWriter.writeAttribute("location", referenceFile.getParentFile().getAbsolutePath());
            fileWriter.writeAttribute("name", referenceFile.getName());
            fileWriter.writeAttribute("directory", referenceFile.isDirectory());
        }

        serializeSpecialFileLocation(fileWriter, specialLocations, referenceFile, instance.getReferenceMode(file));
        String location = fileToRelativeLocation(projectFile, referenceFile, context);
        if (instance.getDefinition().getCustomDataWidgetClassName() == null && (!instance.hasAnyCustomData() || !context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES))) {
            fileWriter.writeText(location);
        } else {
            fileWriter.writeAttribute("value", location);
            fileWriter.writeAttribute("custom-data-expanded", instance.isCustomDataExpanded(file));
            XmlReader customData = instance.getCustomData(referenceFile);
            if (customData != null) {
                fileWriter.writeXML(customData.getXML());
            }
        }

    }

    /**
     * Only the package file set gets special files here; any other definition gets an empty map,
     * so its files never carry special-file attributes. Mapped locations can be null.
     */
    static Map<SpecialFile, File> getSpecialFileLocations(FileSetDefinition definition, Configuration configuration) {
        HashMap locations = new HashMap();
        if (definition.getKey().equals("fileset.package")) {
            Iterator iterator = definition.getSpecialFiles().iterator();

            while(iterator.hasNext()) {
                SpecialFile specialFile = (SpecialFile)iterator.next();
                locations.put(specialFile, configuration.getSpecialFileLocation(specialFile));
            }
        }

        return locations;
    }

    static SpecialFile deserializeSpecialFile(XmlReader reader, FileSetDefinition definition) {
        String key = reader.readAttribute("special-file");
        return key == null ? null : definition.getSpecialFile(key);
    }

    /**
     * Turns the attribute into an enum name by upper-casing it and replacing '-' with '_'; a
     * missing or unknown value stays DIRECT. The result is then replaced by
     * getNearestPlatformCounterpart among the modes the special file supports.
     */
    static FileReferenceMode deserializeFileReferenceMode(XmlReader reader, SpecialFile specialFile) {
        String value = reader.readAttribute("reference-mode");
        FileReferenceMode mode = FileReferenceMode.DIRECT;
        if (value != null) {
            try {
                mode = FileReferenceMode.valueOf(value.toUpperCase(Locale.ENGLISH).replace('-', '_'));
            } catch (Exception e) {
            }
        }

        return mode.getNearestPlatformCounterpart(specialFile.getSupportedReferenceModes());
    }

    /**
     * Marks the file with the key of the first special file whose location equals it, plus the
     * mode in lower case with '_' written as '-', the form deserializeFileReferenceMode reads
     * back; a file matching none gets neither attribute.
     */
    static void serializeSpecialFileLocation(XmlWriter writer, Map<SpecialFile, File> specialLocations, File file, FileReferenceMode mode) {
        Iterator iterator = specialLocations.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            File location = (File)entry.getValue();
            if (location != null && location.equals(file)) {
                writer.writeAttribute("special-file", ((SpecialFile)entry.getKey()).getKey());
                writer.writeAttribute("reference-mode", mode.toString().toLowerCase(Locale.ENGLISH).replace('_', '-'));
                break;
            }
        }

    }

    /**
     * Writes child entities before the entity's own files; an empty special-location map is
     * passed, so entity files never get special-file attributes.
     */
    static void serializeFileSetEntity(File projectFile, XmlWriter writer, FileSetInstance instance, EntityInstance entity, XmlGenerationContext context) {
        XmlWriter entityWriter = writer.createElement(entity.getDefinition().getKey());
        entityWriter.writeAttribute("name", entity.getName());
        Iterator childIterator = instance.getChildren(entity).iterator();

        while(childIterator.hasNext()) {
            EntityInstance child = (EntityInstance)childIterator.next();
            serializeFileSetEntity(projectFile, entityWriter, instance, child, context);
        }

        Iterator fileIterator = instance.getFilesForEntity(entity).iterator();

        while(fileIterator.hasNext()) {
            File file = (File)fileIterator.next();
            serializeFile(projectFile, instance.getDefinition(), instance, entityWriter, new HashMap(), file, context);
        }

    }

    /**
     * Always writes a build-deliverables element, filled only when the target defines
     * deliverables. References with no file, or whose file has no parent, are skipped; each
     * written file holds its absolute path as text, with name, optional flag and a parent location
     * formatted by fileToRelativeLocation as attributes.
     */
    static void writeBuildDeliverables(Project project, XmlWriter writer, XmlGenerationContext context) {
        XmlWriter deliverablesWriter = writer.createElement("build-deliverables");
        DynamicFileSubset deliverables = project.getConfiguration().getTarget().getBuildDeliverables();
        if (deliverables != null) {
            Set references = project.getConfiguration().evaluateDynamicFileSubset(deliverables);
            Iterator iterator = references.iterator();

            while(iterator.hasNext()) {
                DynamicFileReference reference = (DynamicFileReference)iterator.next();
                File file = reference.getFile();
                if (file != null && file.getParentFile() != null) {
                    XmlWriter fileWriter = deliverablesWriter.createElement("file");
                    fileWriter.writeAttribute("name", file.getName());
                    fileWriter.writeAttribute("location", fileToRelativeLocation(project.getFile(), file.getParentFile(), context));
                    fileWriter.writeAttribute("optional", reference.isOptional());
                    fileWriter.writeText(file.getAbsolutePath());
                }
            }
        }

    }

    /**
     * Checks run in order and later matches overwrite earlier ones, starting from win32. For
     * 64-bit Linux, isLinux sets glnx86 and isLinux64 then replaces it with glnxa64; 64-bit
     * Windows gives win64, any Solaris gives sol64, and Macintosh gives maci64 or maci according
     * to is64Bit.
     */
    static void writePlatformSection(XmlWriter writer) {
        boolean is64Bit = PlatformInfo.isWindows64() || PlatformInfo.isLinux64() || PlatformInfo.isIntelMac64() || PlatformInfo.isSolaris64();
        String arch = "win32";
        if (PlatformInfo.isWindows64()) {
            arch = "win64";
        }

        if (PlatformInfo.isSolaris()) {
            arch = "sol64";
        }

        if (PlatformInfo.isLinux()) {
            arch = "glnx86";
        }

        if (PlatformInfo.isLinux64()) {
            arch = "glnxa64";
        }

        if (PlatformInfo.isMacintosh() && PlatformInfo.is64Bit()) {
            arch = "maci64";
        }

        if (PlatformInfo.isMacintosh() && !PlatformInfo.is64Bit()) {
            arch = "maci";
        }

        XmlWriter platformWriter = writer.createElement("platform");
        platformWriter.writeText("unix", new Object[]{PlatformInfo.isUnix()});
        platformWriter.writeText("mac", new Object[]{PlatformInfo.isMacintosh()});
        platformWriter.writeText("windows", new Object[]{PlatformInfo.isWindows()});
        platformWriter.writeText("win2k", new Object[]{PlatformInfo.isWindows2000()});
        platformWriter.writeText("winxp", new Object[]{PlatformInfo.isWindowsXP()});
        platformWriter.writeText("vista", new Object[]{PlatformInfo.isWindowsVista()});
        platformWriter.writeText("linux", new Object[]{PlatformInfo.isLinux()});
        platformWriter.writeText("solaris", new Object[]{PlatformInfo.isSolaris()});
        platformWriter.writeText("osver", new Object[]{System.getProperty("os.version")});
        platformWriter.writeText("os32", new Object[]{!is64Bit});
        platformWriter.writeText("os64", new Object[]{is64Bit});
        platformWriter.writeText("arch", new Object[]{arch});
        platformWriter.writeText("matlab", new Object[]{Matlab.isMatlabAvailable()});
    }

    /**
     * Uses the watcher's preference XML when a watcher exists; otherwise only a prefs element
     * holding the preferences directory is written.
     */
    static void writePrefsSection(PrefsWatcher watcher, XmlWriter writer) {
        if (watcher != null) {
            writer.writeXML(watcher.getPreferenceXml());
        } else {
            writer.createElement("prefs").writeText("prefdir", new Object[]{Prefs.getPropertyDirectory()});
        }

    }

    /**
     * Root from the project util Matlab class, used for the MATLAB root alias both ways except in
     * relativeLocationToFile(String), which asks the jmi Matlab class; writeMatlabSection writes a
     * null root as empty text.
     */
    static File getMatlabRoot() {
        return com.mathworks.project.impl.util.Matlab.matlabRoot();
    }

    /**
     * Writes a workflow element in every case, with one step element per flattened step holding
     * its key and skipped flag, which readWorkflowSection reads back.
     */
    static void writeWorkflowSection(Project project, XmlWriter writer) {
        Configuration configuration = project.getConfiguration();
        Workflow workflow = configuration.getTarget().getWorkflow();
        XmlWriter workflowWriter = writer.createElement("workflow");
        if (workflow != null) {
            Iterator iterator = workflow.getFlattenedSteps().iterator();

            while(iterator.hasNext()) {
                WorkflowStep step = (WorkflowStep)iterator.next();
                boolean skipped = configuration.isWorkflowStepSkipped(step);
                XmlWriter stepWriter = workflowWriter.createElement("step");
                stepWriter.writeAttribute("key", step.getKey());
                stepWriter.writeAttribute("skipped", skipped);
            }
        }

    }

    /**
     * The generated section is cached in the context, so later calls with the same context write
     * the same text, path list included. The MATLAB path is listed unless EXCLUDE_PATH is set, and
     * under file aliases only when the target requires it; the project is dereferenced only in
     * that aliased case, so callers without a project can pass null when USE_FILE_ALIASES is not
     * set.
     */
    static void writeMatlabSection(Project project, XmlWriter writer, XmlGenerationContext context) {
        String matlabSection = context.getMatlabSection();
        if (matlabSection == null) {
            XmlWriter matlabWriter = XmlApi.getInstance().create("matlab");
            File matlabRoot = getMatlabRoot();
            matlabWriter.writeText("root", new Object[]{matlabRoot == null ? "" : matlabRoot.getAbsolutePath()});
            XmlWriter toolboxesWriter = matlabWriter.createElement("toolboxes");
            if (sHasFixedPointToolbox) {
                toolboxesWriter.createElement("toolbox").writeAttribute("name", "fixedpoint");
            }

            if (!context.hasFlag(XmlGenerationFlag.EXCLUDE_PATH) && (!context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES) || project.getConfiguration().getTarget().requiresMatlabPathInProjectFile())) {
                XmlWriter pathWriter = matlabWriter.createElement("path");
                Iterator iterator = MatlabPath.getPathFiles().iterator();

                while(iterator.hasNext()) {
                    File directory = (File)iterator.next();
                    pathWriter.writeText("directory", new Object[]{fileToRelativeLocation(project == null ? null : project.getFile(), directory, context)});
                }
            }

            matlabSection = matlabWriter.getXML();
            context.setMatlabSection(matlabSection);
        }

        writer.writeXML(matlabSection);
    }

    /**
     * Without USE_FILE_ALIASES the absolute path is returned; with it, the project's directory
     * becomes ${PROJECT_ROOT} and the MATLAB root ${MATLAB_ROOT}, whichever is the nearest
     * ancestor. A null file gives null.
     */
    static String fileToRelativeLocation(File projectFile, File file, XmlGenerationContext context) {
        if (file == null) {
            return null;
        } else if (!context.hasFlag(XmlGenerationFlag.USE_FILE_ALIASES)) {
            return file.getAbsolutePath();
        } else {
            HashMap aliases = new HashMap();
            aliases.put(projectFile.getParentFile(), "${PROJECT_ROOT}");
            aliases.put(getMatlabRoot(), "${MATLAB_ROOT}");
            return applyAliases(aliases, file);
        }
    }

    /**
     * The location of the file with the project root and host root aliases applied.
     */
    public static String fileToRelativeLocation(File projectFile, File file) {
        return fileToRelativeLocation(projectFile, file, new XmlGenerationContext(XmlGenerationFlag.USE_FILE_ALIASES));
    }

    /**
     * Alias form for files outside a project, based on the MATLAB root and the preferences
     * directory; relativeLocationToFile(String) reverses it.
     */
    public static String fileToRelativeLocation(File file) {
        HashMap aliases = new HashMap();
        aliases.put(getMatlabRoot(), "${MATLAB_ROOT}");
        aliases.put(new File(Prefs.getPropertyDirectory()), "${PREF_DIR}");
        return applyAliases(aliases, file);
    }

    /**
     * Reverses the project aliases, accepting both the ${...} and the $(...) spelling for the
     * project directory and the MATLAB root; text without a known prefix is taken as a plain path.
     */
    public static File relativeLocationToFile(File projectFile, String location) {
        HashMap aliases = new HashMap();
        aliases.put("${PROJECT_ROOT}", projectFile.getParentFile());
        aliases.put("${MATLAB_ROOT}", getMatlabRoot());
        aliases.put("$(PROJECTDIR)", projectFile.getParentFile());
        aliases.put("$(MATLABROOT)", getMatlabRoot());
        return undoAliases(aliases, location);
    }

    /**
     * Inverse of fileToRelativeLocation(File), resolving ${MATLAB_ROOT} and ${PREF_DIR}.
     */
    public static File relativeLocationToFile(String location) {
        HashMap aliases = new HashMap();
        aliases.put("${MATLAB_ROOT}", new File(Matlab.matlabRoot()));
        aliases.put("${PREF_DIR}", new File(Prefs.getPropertyDirectory()));
        return undoAliases(aliases, location);
    }

    // Walks up the ancestors of the file and replaces the first aliased one with its alias.
    private static String applyAliases(Map<File, String> aliases, File file) {
        // With /w/p/src/a.m and /w/p aliased to ${PROJECT_ROOT}, the loop pushes a.m, tests
        // /w/p/src, pushes src, matches /w/p and builds ${PROJECT_ROOT}/src/a.m with the platform
        // separator. The file itself is never compared, and with no aliased ancestor the absolute
        // path is returned.
        Stack names = new Stack();
        File current = file;

        while(current.getParentFile() != null && current.getName() != null) {
            names.push(current.getName());
            current = current.getParentFile();
            Iterator iterator = aliases.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // On Windows an ancestor also matches when its absolute path equals the alias path
                // ignoring case.
                if (current.equals(entry.getKey()) || PlatformInfo.isWindows() && ((File)entry.getKey()).getAbsolutePath().equalsIgnoreCase(current.getAbsolutePath())) {
                    StringBuilder builder = new StringBuilder((String)entry.getValue());
                    builder.append(File.separator);

                    while(!names.empty()) {
                        builder.append((String)names.pop());
                        if (!names.empty()) {
                            builder.append(File.separator);
                        }
                    }

                    return builder.toString();
                }
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Uses the first alias, in map iteration order, that the location starts with followed by a
     * slash or a backslash, and resolves the rest under that alias's directory with both
     * separators turned into the platform's. For instance, ${PROJECT_ROOT}/src followed by a
     * backslash and a.m, with project directory /w/p, gives /w/p/src/a.m on Unix. A prefix without
     * a separator after it, or no prefix at all, yields new File(location) unchanged.
     */
    private static File undoAliases(Map<String, File> aliases, String location) {
        Iterator iterator = aliases.entrySet().iterator();

        Map.Entry entry;
        do {
            if (!iterator.hasNext()) {
                return new File(location);
            }

            entry = (Map.Entry)iterator.next();
        } while(!location.startsWith((String)entry.getKey() + "/") && !location.startsWith((String)entry.getKey() + "\\"));

        return new File((File)entry.getValue(), location.substring(((String)entry.getKey()).length() + 1).replace('/', File.separatorChar).replace('\\', File.separatorChar));
    }

    /**
     * Case-insensitive .prj suffix check that also rejects directories; a path that does not exist
     * still passes, since isDirectory is false for it.
     */
    public static boolean isProjectFile(File file) {
        return file.getName().toLowerCase(Locale.ENGLISH).endsWith(".prj".toLowerCase(Locale.ENGLISH)) && !file.isDirectory();
    }

    /**
     * Registers a new auto-save handler, which also makes the project visible to
     * createTypeRetriever, waitForSave and forceSave.
     */
    public static void installAutoSave(Project project) {
        synchronized (sAutoSaveHandlers) {
            sAutoSaveHandlers.put(project, new AutoSaveHandler(project));
        }
    }

    private static void installPrefsWatcher(Project project, Target target) {
        synchronized (sPrefWatchers) {
            sPrefWatchers.put(project, new PrefsWatcher(target));
        }
    }

    /**
     * Removes and destroys the auto-save handler and the watcher, each under its own map's lock; a
     * project with neither registered is left as is, so this can run after partial setup or more
     * than once.
     */
    private static void removeRegistrations(Project project) {
        synchronized (sAutoSaveHandlers) {
            AutoSaveHandler handler = sAutoSaveHandlers.remove(project);
            if (handler != null) {
                handler.destroy();
            }
        }

        synchronized (sPrefWatchers) {
            PrefsWatcher watcher = sPrefWatchers.remove(project);
            if (watcher != null) {
                watcher.destroy();
            }
        }
    }

    static {
        // Both fields are assigned before init runs, because init locks and fills the recent list.
        sRecentProjectList = new MRUList(100);
        sRecentProjectListListeners = new ArrayList();
        init();
    }
}

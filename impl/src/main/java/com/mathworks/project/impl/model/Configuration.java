/*
 * Keeps one project's settings for one target as keyed variables in a VariableGraph.
 * initializeData, run from the constructor, gives each variable a default generator and dependency
 * edges. These cover parameters, file sets, and derived keys such as enabled, visible, syntax,
 * option list, selected profile, window title and dialog size. The typed get/setParamAs methods
 * check that the key exists with an allowed type and that the project file fits the configuration
 * name, then read or write the graph. Generators compute values by writing the graph out as XSL
 * input XML and evaluating target expressions on it. MATLAB-computed defaults and enum option
 * lists arrive later through callbacks and are tracked in a pending set; none is requested until
 * loadingFinished sets fLoaded.
 */
package com.mathworks.project.impl.model;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.project.api.WarningState;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.plugin.DefaultXpathEvaluator;
import com.mathworks.project.impl.plugin.ExpressionBasedTargetAttribute;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.Cache;
import com.mathworks.util.Holder;
import com.mathworks.util.ParameterRunnable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Mutable class representing specified target options.
 */
public final class Configuration implements WritableConfiguration {
    private final Target fTarget;
    private final Project fProject;

    /**
     * Every value lives here under a string key: each param key, each file-set key, and derived
     * keys built as prefix plus param key. Reads go through the graph so its generators and
     * dependency edges decide when a value is recomputed.
     */
    private final VariableGraph fData;
    /**
     * Builds XslInput renderings keyed by graph. Its loader calls the uncached path, so filling
     * the cache never re-enters it; only the one-argument evaluateXslInput and useCache true read
     * it.
     */
    private final Cache<VariableGraph, XslInput> fXslInputCache;
    private final PropertyChangeSupport fPropertySupport = new PropertyChangeSupport(this);
    /**
     * Filled by addWorkflowStepsRecursively. Maps each workflow step to a copy of the steps the
     * depth-first walk finished before it.
     */
    private final Map<WorkflowStep, List<WorkflowStep>> fDependenciesMap;

    private final ProfileManager fProfileManager;

    /**
     * Keys whose MATLAB-computed default or option list has been requested but not delivered.
     * Every access synchronizes on this set, and the same lock also guards
     * fAfterPendingComputations.
     */
    private final Set<String> fPendingMatlabDefaults = new HashSet<String>();
    /**
     * Runnables queued by afterPendingComputations while keys are pending;
     * removePendingMatlabDefault empties the list when the pending set becomes empty.
     */
    private final List<Runnable> fAfterPendingComputations = new ArrayList<Runnable>();

    /**
     * Captured once in the constructor. EnumOptionsGenerator reads it to decide whether a callback
     * that runs on the requesting thread must defer its work to the event dispatch thread.
     */
    private final boolean fInitializedOnMatlabThread;

    /**
     * Null until setBuildChecksum runs, and isBuildChecksumOutdated reports false while it is
     * null.
     */
    private String fLastBuildChecksum;
    private long fLastBuildTime;

    private File fPreferredPackageLocation;
    private PackageType fPreferredPackageType;

    /**
     * False while the constructor runs initializeData, so setFile and setName ignore calls until
     * construction ends.
     */
    private boolean fInitialized;
    /**
     * False until loadingFinished. While false, ParamDefaultGenerator returns "" for option-based
     * params, and the MATLAB-backed generators return their held value without starting an
     * evaluation.
     */
    private boolean fLoaded;

    /**
     * Enum param keys whose current value survives a new option list that does not contain it.
     */
    private Set<String> fArbitraryEnumValueAllowed;
    
    public static final String NAME_PROPERTY = "name";
    public static final String PACKAGE_LOCATION_PROPERTY = "package-location";
    public static final String PACKAGE_TYPE_PROPERTY = "package-type";
    public static final String BUILD_CHECKSUM_PROPERTY = "build-checksum";
    public static final String BUILD_TIME_PROPERTY = "build-time";
    public static final String PROJECT_WINDOW_TITLE_PROPERTY = "@project-window-title";
    public static final String SETTINGS_DIALOG_WIDTH_PROPERTY = "@settings-dialog-width";
    public static final String SETTINGS_DIALOG_HEIGHT_PROPERTY = "@settings-dialog-height";
    /**
     * Graph key of the selected Profile. Visibility keys of profile-restricted params and param
     * sets depend on it.
     */
    public static final String SELECTED_PROFILE_PROPERTY = "__selected_profile";
    public static final String PACKAGE_ENABLED_PROPERTY = "__package-enabled";

    /**
     * These three keys have NULL_GENERATOR defaults and get their values set directly in
     * initializeData and in setFile and setName.
     */
    private static final String PROJECT_FILE_KEY = "@file";
    private static final String PROJECT_NAME_KEY = "@name";
    private static final String PROJECT_LOCATION_KEY = "@location";
    private static final String MORE_INFO_VISIBLE_PREFIX = "__more_info_visible:";
    /**
     * Derived keys are prefix plus param key, so "__enabled:" with param "out" gives
     * "__enabled:out". getParamWithAffectedState strips the prefix to recover the param.
     */
    public static final String PARAM_ENABLED_PREFIX = "__enabled:";
    public static final String PARAM_VISIBLE_PREFIX = "__visible:";
    public static final String PARAM_SYNTAX_PREFIX = "__syntax:";
    public static final String PARAM_SET_VISIBLE_PREFIX = "__paramset_visible:";
    public static final String STEP_SKIP_PREFIX = "__skip:";
    private static final String ENUM_OPTIONS_PREFIX = "__options:";
    private static final String BUILD_DELIVERABLES_KEY = "__build_deliverables";

    /**
     * Each preference key watched by the project's PrefsWatcher is mirrored in the graph under
     * this prefix, for example "prefs/" plus the preference name.
     */
    private static final String PREFS_PREFIX = "prefs/";

    /** A placeholder option list, used until the real options have been loaded. */
    private static final OptionListWithDefault UNINITIALIZED_ENUM_OPTION_LIST;

    static {
        // The placeholder holds one empty option with an empty default. isUninitialized compares
        // by identity, so only this exact instance counts as uninitialized, not an equal list.
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("", "");
        UNINITIALIZED_ENUM_OPTION_LIST = new OptionListWithDefault(options, "");
    }

    public Configuration(String name, Target target, Project project) {
        fTarget = target;
        fProject = project;
        fData = new VariableGraph();
        fArbitraryEnumValueAllowed = new HashSet<String>();

        fDependenciesMap = new LinkedHashMap<WorkflowStep, List<WorkflowStep>>();
        // Both checks must hold, so when MATLAB is not available the flag is false whatever the
        // thread.
        fInitializedOnMatlabThread = Matlab.isMatlabAvailable() && NativeMatlab.nativeIsMatlabThread();

        // Cache misses go to evaluateXslInput with useCache false, which writes the full graph to
        // XML without touching the cache.
        fXslInputCache = new Cache<VariableGraph, XslInput>(new Cache.Loader<VariableGraph, XslInput>() {
            public XslInput load(VariableGraph data) {
                return evaluateXslInput(data, false);
            }
        }, 16);

        // The project points at this configuration before initializeData starts. ProfileManager is
        // created only after the graph is fully set up, and fInitialized is set last.
        fProject.setConfiguration(this);
        initializeData(fProject.getFile(), name);
        fProfileManager = new ProfileManager(this);
        fInitialized = true;
    }
    
   /**
     * Get the project this {@link Configuration} is associated with.
     */
    public Project getProject() {
        return fProject;
    }

    public ProfileManager getProfileManager() {
        return fProfileManager;
    }

    public boolean isBuildChecksumOutdated() {
        // A configuration never built reports false. Otherwise the checksum is recomputed now and
        // compared as a decimal string.
        return fLastBuildChecksum != null && !generateChecksum().equals(fLastBuildChecksum);
    }
    
    public void updateBuildChecksum() {
        setBuildChecksum(generateChecksum());
    }
    
    void setBuildChecksum(String buildChecksum) {
        // The old values are captured first so both events carry the before and after values.
        // PropertyChangeSupport fires nothing when old and new are equal and non-null.
        final long oldTime = fLastBuildTime;
        final String oldChecksum = fLastBuildChecksum;

        // A null argument means the checksum is computed from the current state. The build time is
        // always set to now.
        if (buildChecksum != null) {
            fLastBuildChecksum = buildChecksum;
        } else {
            fLastBuildChecksum = generateChecksum();
        }
        fLastBuildTime = System.currentTimeMillis();

        fPropertySupport.firePropertyChange(BUILD_CHECKSUM_PROPERTY, oldChecksum, fLastBuildChecksum);
        fPropertySupport.firePropertyChange(BUILD_TIME_PROPERTY, oldTime, fLastBuildTime);
    }

    public String getBuildchecksum() {
        return fLastBuildChecksum;
    }

    /**
     * Folds two things into one CRC32. First comes the project's XSL input text without checksums,
     * package prefs or the package file set. Then, for each file set except the package set and
     * sets excluded from the checksum, it adds each file's name, length and last-modified time as
     * decimal text. A 120-byte file contributes the bytes of "120". Renaming, resizing or touching
     * a file changes the result, but an edit that keeps size and timestamp does not. The value is
     * the unsigned 32-bit CRC as a decimal string.
     */
    public String generateChecksum() {
        assert fProject != null;

        CRC32 crc32 = new CRC32();

        // Calculate checksum for the project as a whole
        crc32.update(ProjectManager.configurationToXslInput(fProject,
                new XmlGenerationContext(
                        XmlGenerationFlag.EXCLUDE_CHECKSUMS,
                        XmlGenerationFlag.EXCLUDE_PACKAGE_PREFS,
                        XmlGenerationFlag.EXCLUDE_FILESET_PACKAGE)).getBytes());

        // Calculate checksum for each of the file-sets
        Target target = fProject.getConfiguration().getTarget();
        for (FileSetDefinition def : target.getFileSets()) {

            // Exclude the package fileset
            if (def.getKey().equals("fileset.package")) {
                continue;
            }

            // if def is excluded from checksum, continue
            if (def.isExcludedFromChecksum()) {
                continue;
            }

            // getFileSet throws IllegalArgumentException if a defined file set has no value in the
            // graph.
            FileSetInstance fileSet = getFileSet(def.getKey());
            for (File file : fileSet.getFiles()) {
                crc32.update(file.getName().getBytes());
                crc32.update(Long.toString(file.length()).getBytes());
                crc32.update(Long.toString(file.lastModified()).getBytes());
            }
        }

        return String.valueOf(crc32.getValue());
    }

    public File getPreferredPackageLocation() {
        return fPreferredPackageLocation;
    }

    public void setPreferredPackageLocation(File preferredPackageLocation) {
        final File oldValue = fPreferredPackageLocation;
        fPreferredPackageLocation = preferredPackageLocation;
        fPropertySupport.firePropertyChange(PACKAGE_LOCATION_PROPERTY, oldValue, fPreferredPackageLocation);
    }

    public PackageType getPreferredPackageType() {
        return fPreferredPackageType;
    }

    public void setPreferredPackageType(PackageType preferredPackageType) {
        final PackageType oldValue = fPreferredPackageType;
        fPreferredPackageType = preferredPackageType;
        fPropertySupport.firePropertyChange(PACKAGE_TYPE_PROPERTY, oldValue, fPreferredPackageType);
    }

    public File getSpecialFileLocation(SpecialFile specialFile) {
        return (File) fData.getValue(specialFile.getKey());
    }

    public String getName() {
        return (String) fData.getValue(PROJECT_NAME_KEY);
    }

    void setFile(File newFile) {
        // The NAME_PROPERTY event carries the old and new File objects, not names. The location
        // key changes only after the event fires, and a null newFile fails at getParentFile after
        // the file key has already changed.
        if (fInitialized) {
            File oldValue = (File) fData.getValue(PROJECT_FILE_KEY);
            fData.setValue(PROJECT_FILE_KEY, newFile);
            fPropertySupport.firePropertyChange(NAME_PROPERTY, oldValue, fData.getValue(PROJECT_FILE_KEY));
            fData.setValue(PROJECT_LOCATION_KEY, newFile.getParentFile());
        }
    }

    public File getFile() {
        return (File) fData.getValue(PROJECT_FILE_KEY);
    }

    public void setName(String newName) {
        // Ignored during construction. Otherwise it fires NAME_PROPERTY with the old and new names
        // as read back from the graph.
        if (fInitialized) {
            String oldValue = getName();
            fData.setValue(PROJECT_NAME_KEY, newName);
            fPropertySupport.firePropertyChange(NAME_PROPERTY, oldValue, getName());
        }
    }

    public Target getTarget() {
        return fTarget;
    }

    /**
     * Each typed setter lists the declared param types it may write. A key of any other type gets
     * IllegalArgumentException from assertExistenceAndType, and the value is stored as given
     * without conversion.
     */
    @Override
    public void setParamAsString(String key, String value) {
        setParam(key, value, ParamType.STRING, ParamType.CUSTOM, ParamType.ENUM);
    }

    public void setParamAsWatermarkString(String key, String value) {
        setParam(key, value, ParamType.WATERMARK_STRING, ParamType.CUSTOM, ParamType.ENUM);
    }

    public void setParamAsStringList(String key, List<String> value) {
        setParam(key, value, ParamType.STRING_LIST, ParamType.CUSTOM);
    }

    public void setParamAsInt(String key, int value) {
        setParam(key, value, ParamType.INT, ParamType.CUSTOM);
    }

    public void setParamAsDecimal(String key, BigDecimal value) {
        setParam(key, value, ParamType.DECIMAL, ParamType.CUSTOM);
    }

    public void setParamAsBoolean(String key, boolean value) {
        setParam(key, value, ParamType.BOOLEAN, ParamType.CUSTOM);
    }

    public void setParamAsFile(String key, File value) {
        setParam(key, value, ParamType.FILE, ParamType.DIR, ParamType.CUSTOM, ParamType.OUT_DIR);
    }

    public void setParamAsFileList(String key, List<File> value) {
        setParam(key, value, ParamType.FILE_LIST, ParamType.DIR_LIST, ParamType.CUSTOM);
    }

    public void setParamAsXml(String key, XmlReader value) {
        setParam(key, value, ParamType.CUSTOM);
    }

    public void setParamAsWarnings(String key, Map<String, WarningState> value) {
        setParam(key, value, ParamType.WARNINGS);
    }

    public void setParamAsObject(String key, Object value) {
        // Accepts a param of any declared type, so the caller must pass an object of the type that
        // param's readers cast to.
        setParam(key, value, ParamType.values());
    }

    public String getResourceString(String key) {
        return fTarget.getResourceString(key);
    }

    @Override
    public String getTargetKey() {
        return fTarget.getKey();
    }

    public String getTargetName() {
        return fTarget.getName();
    }

    public Set<DynamicFileReference> evaluateDynamicFileSubset(DynamicFileSubset subset) {
        // Only the target's build-deliverables subset is accepted. Its value comes from the graph,
        // where DynamicFileSubsetGenerator computes it from the current XSL input.
        if (!subset.equals(fTarget.getBuildDeliverables())) {
            throw new IllegalArgumentException(
                    "Only the build deliverables subset is currently supported");
        }
        return (Set<DynamicFileReference>) fData.getValue(BUILD_DELIVERABLES_KEY);
    }
 
    @Override
    public FileSetInstance getFileSet(final String key) {
        // Throws for an unknown key and also for a known key whose file set is not in the graph.
        final FileSetInstance result = (FileSetInstance) fData.getValue(key);
        if (result == null) {
            throw new IllegalArgumentException("Invalid file-set key: " + key);
        }

        return result;
    }

    /**
     * Return all valid keys for the <b>get/setParamAs</b> methods.
     */
    public Set<String> getParamKeys() {
        // Insertion order follows param sets, then params, as the target lists them. A key
        // repeated across sets appears once.
        Set<String> keys = new LinkedHashSet<String>();
        for (ParamSet paramSet : getTarget().getParamSets()) {
            for (Param param : paramSet.getParams()) {
                keys.add(param.getKey());
            }
        }
        return keys;
    }

    /**
     * Return all valid keys for the <b>getFileSet</b> method.
     */
    @Override
    public Set<String> getFileSetKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        for (FileSetDefinition def : getTarget().getFileSets()) {
            keys.add(def.getKey());
        }
        return keys;
    }

    /**
     * Return the ParamType of the parameter with the specified key
     * (e.g. {@link ParamType#STRING_LIST}).
     */
    public com.mathworks.project.api.ParamType getParamType(String key) {
        // Maps the internal enum to the API enum by constant name, so valueOf throws
        // IllegalArgumentException if the API enum lacks that name.
        return com.mathworks.project.api.ParamType.valueOf(getTarget().getParam(key).getType().toString());
    }

    public String getParamAttribute(String paramKey, String attributeKey) {
        Map<String, String> attributes = getTarget().getParam(paramKey).getExtraAttributes();
        // The attribute is tried under its own name first, then with a leading underscore, so
        // "width" falls back to "_width". The result is null if neither exists.
        if (attributes.containsKey(attributeKey))
            return attributes.get(attributeKey);
        return attributes.get("_" + attributeKey);
    }

    public Object getParamAsObject(String key) {
        return getParamAsObject(key, new XmlGenerationContext());
    }

    /**
     * Return the value of any parameter.
     * If the key is invalid, an exception will be thrown.
     */
    public Object getParamAsObject(String key, XmlGenerationContext context) {
        // The context argument plays no part in the lookup; the value comes straight from the
        // graph after the file and key checks.
        assertProjectFileValid();
        assertExistenceAndType(key, ParamType.values());
        return fData.getValue(key);
    }
    
    public Object getParamDefaultValue(String key) {
        // An option list's default wins over the graph's default for the key. The options entry
        // may exist with a null value, so both checks are needed.
        String optionsKey = ENUM_OPTIONS_PREFIX + key;
        if (fData.hasVariable(optionsKey)) {
            OptionListWithDefault options = (OptionListWithDefault) fData.getValue(optionsKey);

            // Not all parameters have an option list, so check if 'options' is null 
            if (options != null) {
                return options.getDefault();
            }
        }
        
        return fData.getDefaultValue(key, true);
    }

    /**
     * Return any parameter as a String.
     */
    @Override
    public String getParamAsString(String key) {
        // List, warnings and XML types are not in the accepted list and throw. The value is
        // converted with toString, and a null value stays null.
        Object result = getParam(key, ParamType.DECIMAL, ParamType.STRING, ParamType.INT, ParamType.BOOLEAN, ParamType.DIR,
                ParamType.ENUM, ParamType.FILE, ParamType.CUSTOM,
                ParamType.WATERMARK_STRING, ParamType.OUT_DIR, ParamType.VERSION);
        if (result == null) {
            return null;
        }

        return result.toString();
    }

    public String getParamAsWatermarkString(String key) {
        return getParamAsString(key);
    }

    @Override
    public List<String> getParamAsStringList(String key) {
        // The result is only cast, so a WATERMARK_STRING param must actually hold a list for this
        // to succeed; the same holds for the other casting getters.
        return (List<String>) getParam(key, ParamType.STRING_LIST, ParamType.CUSTOM, ParamType.WATERMARK_STRING);
    }

    public int getParamAsInt(String key) {
        return ((Integer) getParam(key, ParamType.INT, ParamType.CUSTOM, ParamType.WATERMARK_STRING)).intValue();
    }

    public BigDecimal getParamAsDecimal(String key) {
        return (BigDecimal) getParam(key, ParamType.DECIMAL, ParamType.CUSTOM);
    }

    public boolean getParamAsBoolean(String key) {
        return ((Boolean) getParam(key, ParamType.BOOLEAN, ParamType.CUSTOM, ParamType.WATERMARK_STRING)).booleanValue();
    }

    @Override
    public File getParamAsFile(String key) {
        return (File) getParam(key, ParamType.FILE, ParamType.DIR, ParamType.CUSTOM, ParamType.WATERMARK_STRING, ParamType.OUT_DIR);
    }

    public List<File> getParamAsFileList(String key) {
        return (List<File>) getParam(key, ParamType.FILE_LIST, ParamType.DIR_LIST, ParamType.CUSTOM, ParamType.WATERMARK_STRING);
    }

    @Override
    public XmlReader getParamReader(String key) throws IOException {
        // Accepts every param type, and an XML-typed value is returned unchanged.
        Object result = getParam(key, ParamType.values());
        // A value that is not XML is written as the project file writes the param, and read back.
        if (result instanceof XmlReader) {
            // This is an XML parameter type. Just return the XML.
            return (XmlReader) result;
        }
        
        // Create an XML reader from the result.
        final XmlWriter writer = XmlApi.getInstance().create(key);
        // Any other value is serialized by the param's type into an element named after the key. A
        // null value yields that element empty.
        if (result != null) {
            fTarget.getParam(key).getType().serialize(fProject, fTarget.getParam(key), result, writer, false);
        }
        return XmlApi.getInstance().read(writer.getXML());
    }

    public Map<String, WarningState> getParamAsWarnings(String key) {
        return (Map<String, WarningState>) getParam(key, ParamType.WARNINGS, ParamType.CUSTOM, ParamType.WATERMARK_STRING);
    }

    public boolean areOptionsReallyLoaded(String key) {
        // True when no generator is registered for the options key or it is not an options
        // generator. Otherwise it reports whether a MATLAB result has been applied.
        VariableGraph.Generator value = fData.getDefaultGenerator(ENUM_OPTIONS_PREFIX + key);
        return value == null
                || !(value instanceof EnumOptionsGenerator)
                || ((EnumOptionsGenerator) value).isReallyLoaded();
    }
    
    public OptionListWithDefault getParamOptions(String key) {
        String optionsKey = ENUM_OPTIONS_PREFIX + key;
        // Reading the key can run EnumOptionsGenerator, which starts an evaluation, so the result
        // may be the uninitialized placeholder or a one-entry preliminary list.
        OptionListWithDefault v = (OptionListWithDefault) fData.getValue(optionsKey);
        return v;
    }

    /**
     * Regenerates the options of an enum parameter that has an option expression.
     */
    public void refreshParamOptions(String key) {
        // Only ENUM params are accepted. Params without an option expression have no options
        // generator, so the call does nothing for them.
        assertExistenceAndType(key, ParamType.ENUM);
        Param param = fTarget.getParam(key);
        if (param.getOptionExpression() != null) {
            fData.generateDefaults(new HashSet<String>(Arrays.asList(getEnumOptionsKey(param))));
        }
    }

    public static boolean isUninitialized(OptionListWithDefault options) {
        return (options == UNINITIALIZED_ENUM_OPTION_LIST);
    }

    public boolean isPackageEnabled() {
        // False without a package script. Otherwise the graph value is unboxed, and it defaults to
        // true when the target has no package-enabled attribute.
        return fTarget.getPackageScript() != null && ((Boolean) fData.getValue(PACKAGE_ENABLED_PROPERTY)).booleanValue();
    }

    public String getProjectWindowTitle() {
        return (String) fData.getValue(PROJECT_WINDOW_TITLE_PROPERTY);
    }

    public int getSettingsDialogWidth() {
        // Unboxes the graph value; the generator yields 0 when the target defines no width
        // expression.
        return (Integer) fData.getValue(SETTINGS_DIALOG_WIDTH_PROPERTY);
    }
    
    public int getSettingsDialogHeight() {
        return (Integer) fData.getValue(SETTINGS_DIALOG_HEIGHT_PROPERTY);
    }

    /**
     * Return an XML serialization of the Configuration.
     */
    @Override
    public String getXML() {
        assertProjectFileValid();
        return ProjectManager.configurationToXml(fProject);
    }

    public VariableGraph getVariableGraph() {
        return fData;
    }

    public static boolean isBuildDeliverableChange(PropertyChangeEvent event) {
        return event.getPropertyName().equals(BUILD_DELIVERABLES_KEY);
    }

    public Param getChangedParam(PropertyChangeEvent event) {
        return fTarget.getParam(event.getPropertyName());
    }

    public static boolean isParamEnabledChange(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(PARAM_ENABLED_PREFIX);
    }

    public static boolean isParamVisibilityChange(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(PARAM_VISIBLE_PREFIX);
    }

    public static boolean isMoreInfoVisibilityChange(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(MORE_INFO_VISIBLE_PREFIX);   
    }

    public static boolean isParamSyntaxChange(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(PARAM_SYNTAX_PREFIX);
    }

    public Param getParamWithAffectedState(PropertyChangeEvent event) {
        // Tests the four derived-key prefixes in turn and returns the param named by the rest of
        // the key. Any other property name yields null.
        if (event.getPropertyName().startsWith(PARAM_ENABLED_PREFIX)) {
            return fTarget.getParam(event.getPropertyName().substring(PARAM_ENABLED_PREFIX.length()));

        } else if (event.getPropertyName().startsWith(PARAM_VISIBLE_PREFIX)) {
            return fTarget.getParam(event.getPropertyName().substring(PARAM_VISIBLE_PREFIX.length()));

        } else if (event.getPropertyName().startsWith(PARAM_SYNTAX_PREFIX)) {
            return fTarget.getParam(event.getPropertyName().substring(PARAM_SYNTAX_PREFIX.length()));

        } else if (event.getPropertyName().startsWith(MORE_INFO_VISIBLE_PREFIX)) {
            return fTarget.getParam(event.getPropertyName().substring(MORE_INFO_VISIBLE_PREFIX.length()));
        }

        return null;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Locking on fPropertySupport keeps each add or remove paired across this object, the
        // graph and every file set. The listener receives events from all three sources.
        synchronized (fPropertySupport) {
            fPropertySupport.addPropertyChangeListener(listener);
            fData.addPropertyChangeListener(listener);

            for (FileSetDefinition def : getTarget().getFileSets()) {
                FileSetInstance fileSet = getFileSet(def.getKey());
                fileSet.addPropertyChangeListener(listener);
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        synchronized (fPropertySupport) {
            fPropertySupport.removePropertyChangeListener(listener);
            fData.removePropertyChangeListener(listener);

            for (FileSetDefinition def : getTarget().getFileSets()) {
                FileSetInstance fileSet = getFileSet(def.getKey());
                fileSet.removePropertyChangeListener(listener);
            }
        }
    }

    public Set<String> getUnsetParamKeys() {
        // Locks fData so the walk sees one consistent set of explicit values. The order follows
        // the target's param sets and params.
        Set<String> result = new LinkedHashSet<String>();
        synchronized (fData) {
            for (ParamSet paramSet : fTarget.getParamSets()) {
                for (Param param : paramSet.getParams()) {
                    if (!fData.isExplicitlySet(param.getKey())) {
                        result.add(param.getKey());
                    }
                }
            }
        }
        return result;
    }

    public void forceEnumOptionLoad(String key) {
        // The read itself runs the options generator; the returned value is discarded.
        fData.getValue(ENUM_OPTIONS_PREFIX + key);
    }

    public void forceEnumOptionLoads() {
        // Forces a read of each options key, one per enum param with an option expression.
        Set<String> keys = fData.getKeys();
        for (String key : keys) {
            if (key.startsWith(ENUM_OPTIONS_PREFIX)) {
                fData.getValue(key);
            }
        }
    }

    public static String getEnumOptionsKey(Param param) {
        return ENUM_OPTIONS_PREFIX + param.getKey();
    }

    public boolean isParamVisible(String key) {
        assertExistenceAndType(key, ParamType.values());
        return (Boolean) fData.getValue(PARAM_VISIBLE_PREFIX + key);
    }

    public boolean isMoreInfoVisible(String key) {
        // Params without a more-info attribute have no generator for that key, so they count as
        // visible without a graph read.
        assertExistenceAndType(key, ParamType.values());
        if (fTarget.getParam(key).getMoreInfoLinkVisible() == null) {
            return true;
        } else {
            return (Boolean) fData.getValue(MORE_INFO_VISIBLE_PREFIX + key);
        }
    }
    
    public boolean isParamSetVisible(String key) {
        return (Boolean) fData.getValue(PARAM_SET_VISIBLE_PREFIX + key);
    }

    public static boolean isParamSetVisibilityChange(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(Configuration.PARAM_SET_VISIBLE_PREFIX);
    }

    public boolean isParamExplicitlySet(String key) {
        return fData.isExplicitlySet(key);
    }

    public boolean shouldSaveImplicitValues(String key) {
        return getTarget().getParam(key).shouldSaveUnsetValue();
    }

    public static boolean isAlwaysDisabled(Param param) {
        // Evaluates against static XSL input rather than this configuration's values. Only the
        // exact string "false" counts as always disabled, and any evaluation error yields false.
        if (param.getEnabledAttribute() != null) {
            try {
                XmlReader input = ProjectManager.createStaticXslInput();
                String value = param.getEnabledAttribute().evaluateString(new XslInput(input));
                return value != null && value.equals("false");    
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isAlwaysInvisible(ParamSet paramSet) {
        // Only an expression-based attribute can be proven constantly false. Any other attribute
        // kind is treated as possibly visible.
        if (paramSet.getVisibleAttribute() == null) {
            return false;
        } else {
            DynamicTargetAttribute condition = paramSet.getVisibleAttribute();
            if (condition instanceof ExpressionBasedTargetAttribute) {
                return ((ExpressionBasedTargetAttribute) condition).isAlwaysBooleanValue(false);
            } else {
                return false;
            }
        }
    }

    public static boolean isAlwaysInvisible(ParamSet paramSet, final Param param, Profile profile) {

        // Check profiles before evaluating the visibility expression
        if (!paramSet.getProfileKeys().isEmpty()) {
            boolean visibleInProfile = paramSet.getProfileKeys().contains(profile.getKey());
            if (!visibleInProfile) {
                return true;
            }
        }

        if (!param.getProfileKeys().isEmpty()) {
            final boolean visibleInProfile = param.getProfileKeys().contains(profile.getKey());
            if (!visibleInProfile) {
                return true;
            }
        }

        if (param.getVisibleAttribute() != null) {
            if (param.getVisibleAttribute() instanceof ExpressionBasedTargetAttribute) {
                ExpressionBasedTargetAttribute condition = (ExpressionBasedTargetAttribute) param.getVisibleAttribute();
                return condition.isAlwaysBooleanValue(false);
            } else {
                // A non-expression attribute is evaluated on static XSL input; only a literal
                // "false" hides it, and errors count as visible.
                try {
                    XmlReader input = ProjectManager.createStaticXslInput();
                    String value = param.getVisibleAttribute().evaluateString(new XslInput(input));
                    return value != null && value.equals("false");
                } catch (Exception e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public Profile getActiveProfile() {
        return (Profile) fData.getValue(SELECTED_PROFILE_PROPERTY);
    }

    public void setForcedDisabled(String key, boolean value) {
        final String fullKey = PARAM_ENABLED_PREFIX + key;
        // True stores an explicit false. False stores the generated default through setValue, so
        // the key then holds that value as set rather than following later default changes.
        if (value) {
            fData.setValue(fullKey, false);
        } else {
            fData.setValue(fullKey, fData.getDefaultValue(fullKey, true));
        }
    }

    public boolean isParamEnabled(String key) {
        assertExistenceAndType(key, ParamType.values());
        return (Boolean) fData.getValue(PARAM_ENABLED_PREFIX + key);
    }

    public String getParamSyntax(String key) {
        assertExistenceAndType(key, ParamType.values());
        return (String) fData.getValue(PARAM_SYNTAX_PREFIX + key);
    }

    Object getSetParameterValue(String key) {
        // Returns only an explicitly set value, not a generated default.
        assertExistenceAndType(key, ParamType.values());
        return fData.getExplicitValue(key);
    }

    private void setParam(String key, Object value, ParamType... validTypes) {
        // The project file check runs before the key and type check, so a configuration whose file
        // name does not fit fails first with IllegalStateException.
        assertProjectFileValid();
        assertExistenceAndType(key, validTypes);
        fData.setValue(key, value);
    }

    private Object getParam(String key, ParamType... validTypes) {
        assertProjectFileValid();
        assertExistenceAndType(key, validTypes);

        return fData.getValue(key);
    }

    // Verify a key is in the current Target and has one of the given types.
    private void assertExistenceAndType(String key, ParamType... validTypes) {
        // An unknown key and a wrong type throw different messages, and the type check is an
        // identity match against the listed constants.
        Param param = fTarget.getParam(key);
        if (param == null) {
            throw new IllegalArgumentException("Invalid param key: " + key);
        }
        ParamType type = param.getType();
        for (ParamType validType : validTypes) {
            if (type == validType) {
                return;
            }
        }
        throw new IllegalArgumentException("Attempting to set param " + key + " to invalid type");
    }

    // make sure the project configuration is in a valid state before it can read or write the project XML
    private void assertProjectFileValid() {
        // The file name must only start with the configuration name: for name "app", "app.prj" and
        // "application.prj" both pass, while "other.prj" or a null file throws.
        if (fProject.getFile() == null || !fProject.getFile().getName().startsWith(getName())) {
            throw new IllegalStateException("The project file has not been correctly assigned to configuration "
                    + getName());
        }
    }

    public boolean isWorkflowStepSkipped(WorkflowStep step) {
        return isWorkflowStepSkipped(step, fData);
    }

    public static boolean isWorkflowStepSkipped(WorkflowStep step, VariableGraph graph) {
        // Without a generated or set value the step's own default decides.
        Object result = graph.getValue(STEP_SKIP_PREFIX + step.getKey());
        if (result == null) {
            result = step.isSkippedByDefault();
        }
        return (Boolean) result;
    }

    public boolean isWorkflowStepSkippedEvent(PropertyChangeEvent event) {
        return event.getPropertyName().startsWith(Configuration.STEP_SKIP_PREFIX);
    }

    public void setWorkflowStepSkipped(WorkflowStep step, boolean skipped) {
        fData.setValue(STEP_SKIP_PREFIX + step.getKey(), skipped);
    }

    private void initializeData(File file, String name) {
        Logger.log(this, "initializeData", "Initializing Configuration data for %s", file);

        // Keys that other variables may depend on
        final Set<String> allUsedKeys = new TreeSet<String>();

        // Set up the VariableGraph's generators and dependencies, but don't fetch any values
        fData.setDefaultGenerator(PROJECT_FILE_KEY, VariableGraph.NULL_GENERATOR);
        // Only generators and dependency edges are registered here; no value is read until the
        // initial values are set at the end.
        fData.setDefaultGenerator(PROJECT_NAME_KEY, VariableGraph.NULL_GENERATOR);
        fData.setDefaultGenerator(PROJECT_LOCATION_KEY, VariableGraph.NULL_GENERATOR);
        fData.setDefaultGenerator(PROJECT_WINDOW_TITLE_PROPERTY, new ProjectWindowTitleGenerator());
        fData.setDefaultGenerator(SETTINGS_DIALOG_WIDTH_PROPERTY, new SettingsDialogWidthGenerator());
        fData.setDefaultGenerator(SETTINGS_DIALOG_HEIGHT_PROPERTY, new SettingsDialogHeightGenerator());
        fData.setDefaultGenerator(Configuration.PACKAGE_ENABLED_PROPERTY, new PackageEnabledGenerator());
        allUsedKeys.add(PROJECT_FILE_KEY);
        allUsedKeys.add(PROJECT_NAME_KEY);
        allUsedKeys.add(PROJECT_LOCATION_KEY);

        for (ParamSet paramSet : fTarget.getParamSets()) {

            // Param-set visibility also honours the set's profile list, and the profile dependency
            // is added in the second pass.
            fData.setDefaultGenerator(PARAM_SET_VISIBLE_PREFIX + paramSet.getKey(), new ParamBooleanAttributeGenerator(
                    PARAM_SET_VISIBLE_PREFIX + paramSet.getKey(), paramSet.getVisibleAttribute(), paramSet.getProfileKeys()));

            for (Param param : paramSet.getParams()) {
                allUsedKeys.add(param.getKey());

                // A non-enum param with a MATLAB default expression gets a second generator for
                // the same key further down, after this one.
                fData.setDefaultGenerator(param.getKey(), new ParamDefaultGenerator(param));
                fData.setSerializer(param.getKey(), new ParamSerializer(param));

                fData.setDefaultGenerator(PARAM_SYNTAX_PREFIX + param.getKey(), new ParamStringAttributeGenerator(
                        PARAM_SYNTAX_PREFIX + param.getKey(), param.getSyntax()));
                // The enabled generator gets an empty profile set, so unlike visibility it never
                // depends on the selected profile.
                fData.setDefaultGenerator(PARAM_ENABLED_PREFIX + param.getKey(), new ParamBooleanAttributeGenerator(
                        PARAM_ENABLED_PREFIX + param.getKey(), param.getEnabledAttribute(), new HashSet<String>()));
                fData.setDefaultGenerator(PARAM_VISIBLE_PREFIX + param.getKey(), new ParamBooleanAttributeGenerator(
                        PARAM_VISIBLE_PREFIX + param.getKey(), param.getVisibleAttribute(), param.getProfileKeys()));
                
                if (param.getMoreInfoLinkVisible() != null) {
                    fData.setDefaultGenerator(MORE_INFO_VISIBLE_PREFIX + param.getKey(), new ParamBooleanAttributeGenerator(
                            MORE_INFO_VISIBLE_PREFIX + param.getKey(), param.getMoreInfoLinkVisible(), param.getProfileKeys()));
                }

                // An ENUM param with an option expression gets an options generator. Every other
                // param takes its declared dependent keys as direct dependencies of its own value.
                if (param.getOptionExpression() != null && param.getType().equals(ParamType.ENUM)) {
                    String key = ENUM_OPTIONS_PREFIX + param.getKey();
                    fData.setDefaultGenerator(key, new EnumOptionsGenerator(key, param));
                } else {
                    for (String dependVariable : param.getDependentKeys()) { 
                        fData.addDependency(param.getKey(), dependVariable);   
                    }
                }

                if (param.getDefaultValueExpression() != null && param.getType() != ParamType.ENUM) {
                    fData.setDefaultGenerator(param.getKey(), new MatlabBasedDefaultGenerator(param));
                }
            }
        }
        
        if (fTarget.getWorkflow() != null) {
            addWorkflowStepsRecursively(allUsedKeys, new ArrayList<WorkflowStep>(), fTarget.getWorkflow().getSteps(),
                    new LinkedHashSet<String>());
        }

        // Preference variables start with no generated value; their real values are copied in near
        // the end.
        final PrefsWatcher prefsWatcher = ProjectManager.getPrefsWatcher(fProject);
        if (prefsWatcher != null) {
            for (String key : prefsWatcher.getUsedKeys()) {
                String variableName = PREFS_PREFIX + key;
                allUsedKeys.add(variableName);
                fData.setDefaultGenerator(variableName, VariableGraph.NULL_GENERATOR);
            }
        }

        if (fTarget.getBuildDeliverables() != null) {
            // At this point allUsedKeys holds project keys, param keys and preference keys, but
            // not yet file-set keys.
            fData.setDefaultGenerator(BUILD_DELIVERABLES_KEY, new DynamicFileSubsetGenerator(BUILD_DELIVERABLES_KEY,
                    fTarget.getBuildDeliverables()));
            // addDependencies links only keys already in allUsedKeys, so the file-set keys added
            // in the loop below are linked in the second pass.
            addDependencies(BUILD_DELIVERABLES_KEY, fTarget.getBuildDeliverables().getGenerator(), allUsedKeys);
        }

        // File sets are added to allUsedKeys before special files link their location generators,
        // so those generators can depend on any file set.
        for (FileSetDefinition fileSetDef : fTarget.getFileSets()) {
            allUsedKeys.add(fileSetDef.getKey());

            fData.setDefaultGenerator(fileSetDef.getKey(), VariableGraph.NULL_GENERATOR);
            fData.setSerializer(fileSetDef.getKey(), new FileSetSerializer());
            for (SpecialFile specialFile : fileSetDef.getSpecialFiles()) {
                fData.setDefaultGenerator(specialFile.getKey(), new SpecialFileGenerator(specialFile));
                for (DynamicTargetAttribute generator : specialFile.getLocationGenerators()) {
                    addDependencies(specialFile.getKey(), generator, allUsedKeys);
                }
            }
        }

        // With file-set keys now known, the deliverables are linked again, adding edges the first
        // pass could not make.
        if (fTarget.getBuildDeliverables() != null) {
            addDependencies(BUILD_DELIVERABLES_KEY, fTarget.getBuildDeliverables().getGenerator(), allUsedKeys);
        }
        // Second pass: allUsedKeys is complete, so each attribute expression is linked to every
        // used key it references.
        for (ParamSet paramSet : fTarget.getParamSets()) {
            addDependencies(PARAM_SET_VISIBLE_PREFIX + paramSet.getKey(), paramSet.getVisibleAttribute(), allUsedKeys);

            if (!paramSet.getProfileKeys().isEmpty()) {
                fData.addDependency(PARAM_SET_VISIBLE_PREFIX + paramSet.getKey(), Configuration.SELECTED_PROFILE_PROPERTY);
            }

            for (Param param : paramSet.getParams()) {
                addDependencies(param.getKey(), param.getDefaultValueAttribute(), allUsedKeys);
                addDependencies(PARAM_ENABLED_PREFIX + param.getKey(), param.getEnabledAttribute(), allUsedKeys);
                addDependencies(PARAM_VISIBLE_PREFIX + param.getKey(), param.getVisibleAttribute(), allUsedKeys);
                addDependencies(PARAM_SYNTAX_PREFIX + param.getKey(), param.getSyntax(), allUsedKeys);
                if (param.getMoreInfoLinkVisible() != null) {
                    addDependencies(MORE_INFO_VISIBLE_PREFIX + param.getKey(), param.getMoreInfoLinkVisible(), allUsedKeys);
                }

                if (param.getOptionExpression() != null) {
                    Set<String> dependencies = param.getDependentKeys();
                    // A param's declared dependent keys, when present, replace the reference scan
                    // of its option expression.
                    if (dependencies.isEmpty()) {
                        addDependencies(ENUM_OPTIONS_PREFIX + param.getKey(), param.getOptionExpression(), allUsedKeys);
                    } else {
                        for (String variable : dependencies) {
                            fData.addDependency(ENUM_OPTIONS_PREFIX + param.getKey(), variable);
                        }
                    }
                }

                if (param.getDefaultValueExpression() != null) {
                    addDependencies(param.getKey(), param.getDefaultValueExpression(), allUsedKeys);
                }

                if (!param.getProfileKeys().isEmpty()) {
                    fData.addDependency(Configuration.PARAM_VISIBLE_PREFIX + param.getKey(), Configuration.SELECTED_PROFILE_PROPERTY);
                }
            }
        }

        // The selected profile depends on each used key that any profile's selection expression
        // references.
        fData.setDefaultGenerator(Configuration.SELECTED_PROFILE_PROPERTY, new SelectedProfileGenerator());
        for (String key : allUsedKeys) {
            for (Profile profile : fTarget.getProfiles()) {
                if (profile.getSelectedAttribute() != null) {
                    if (profile.getSelectedAttribute().hasReference(key)) {
                        fData.addDependency(Configuration.SELECTED_PROFILE_PROPERTY, key);
                    }
                }
            }
        }

        addDependencies(Configuration.PROJECT_WINDOW_TITLE_PROPERTY, fTarget.getProjectWindowTitle(), allUsedKeys);
        addDependencies(Configuration.SETTINGS_DIALOG_HEIGHT_PROPERTY, fTarget.getSettingsDialogHeight(), allUsedKeys);
        addDependencies(Configuration.SETTINGS_DIALOG_WIDTH_PROPERTY, fTarget.getSettingsDialogWidth(), allUsedKeys);
        addDependencies(Configuration.PACKAGE_ENABLED_PROPERTY, fTarget.getPackageEnabledAttribute(), allUsedKeys);

        Logger.log(this, "initializeData", "Finished setting up VariableGraph for %s", file);
        Logger.log(this, "initializeData", "Setting known initial values for %s", file);

        // The initial values are set only after every generator and edge exists. A null file fails
        // here at getParentFile.
        fData.setValue(PROJECT_FILE_KEY, file);
        fData.setValue(PROJECT_NAME_KEY, name);
        fData.setValue(PROJECT_LOCATION_KEY, file.getParentFile());

        // Set initial values
        for (final FileSetDefinition definition : fTarget.getFileSets()) {
            // A new FileSetInstance is created per definition and stored as the graph value.
            final FileSetInstance fileSet = new FileSetInstance(definition, fProject);
            fData.setValue(definition.getKey(), fileSet);

            // Any change inside the file set re-stores the same instance, which is how the graph
            // learns that its dependents must recompute.
            fileSet.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    fData.setValue(definition.getKey(), fileSet);
                }
            });

            // The package file set starts with the build deliverables when the target defines
            // them.
            if (definition.getKey().equals("fileset.package") && fTarget.getBuildDeliverables() != null) {
                fileSet.add(fTarget.getBuildDeliverables());
            }
        }

        // Special-file watchers start only after every file set is in the graph.
        for (FileSetDefinition def : fTarget.getFileSets()) {
            FileSetInstance fileSet = getFileSet(def.getKey());
            fileSet.addSpecialFileWatcher();
        }

        // Preference values are copied in, and the listener copies every watched preference again
        // on any change.
        if (prefsWatcher != null) {
            for (String key : prefsWatcher.getUsedKeys()) {
                String variableName = PREFS_PREFIX + key;
                fData.setValue(variableName, Prefs.getPref(key));
            }
            
            prefsWatcher.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    for (final String key : prefsWatcher.getUsedKeys()) {
                        String variableName = PREFS_PREFIX + key;
                        fData.setValue(variableName, Prefs.getPref(key));                        
                    }
                }
            });
        }

        Logger.log(this, "initializeData", "complete for %s", file);
    }

    /**
     * Depth-first walk that maps each step to a copy of the steps finished before it and registers
     * a skip key per step. Substeps share the same list and are appended before their parent. For
     * steps A (with substep A1) then B, A1 and A map to [] and B maps to [A1, A].
     */
    private void addWorkflowStepsRecursively(final Set<String> allUsedKeys, final List<WorkflowStep> previousSteps, List<WorkflowStep> steps, Set<String> keys) {
        for (WorkflowStep layer : steps) {
            Set<String> allKeys = new LinkedHashSet<String>();
            
            for (ParamSet paramSet : layer.getParamSets()) {
                for (Param param : paramSet.getParams()) {
                    allKeys.add(param.getKey());
                }
            }

            allKeys.addAll(keys);

            List<WorkflowStep> previousLayers = new LinkedList<WorkflowStep>();
            previousLayers.addAll(previousSteps);

            // Replace any earlier entry for this step
            fDependenciesMap.remove(layer);
            fDependenciesMap.put(layer, previousLayers);
            String key = STEP_SKIP_PREFIX + layer.getKey();
            fData.setDefaultGenerator(key, VariableGraph.NULL_GENERATOR);

            // allKeys, the step's param keys plus those inherited from ancestors, is passed down
            // to the substeps.
            addWorkflowStepsRecursively(allUsedKeys, previousSteps, layer.getSubSteps(), allKeys);
            previousSteps.add(layer);
        }

    }

    /**
     * Return boolean telling whether a parameter is dependent on another, according to the
     * parameter enabled and visible dependencies.
     * Only direct dependencies are considered, not indirect ones.
     */
    public boolean hasEnabledOrVisibleDependency(Param dependent, Param dependee) {
        // Checks only direct edges of the enabled and visible keys, so a chain through a third
        // param is not reported.
        Set<String> enabledDependencies = fData.getDependenciesOf(PARAM_ENABLED_PREFIX + dependent.getKey());
        if (enabledDependencies != null && enabledDependencies.contains(dependee.getKey())) {
            return true;
        }

        Set<String> visibleDependencies = fData.getDependenciesOf(PARAM_VISIBLE_PREFIX + dependent.getKey());
        return visibleDependencies != null && visibleDependencies.contains(dependee.getKey());
    }

    public boolean evaluateBoolean(DynamicTargetAttribute value) {
        // Renders the whole configuration on each call. A null attribute counts as true, and
        // evaluateString returns null for it.
        XslInput input = new XslInput(ProjectManager.configurationToXslInput(fProject));

        return value == null || value.evaluateBoolean(input);
    }

    public String evaluateString(DynamicTargetAttribute value) {
        XslInput input = new XslInput(ProjectManager.configurationToXslInput(fProject));
        
        return (value == null) ? null : value.evaluateString(input);
    }

    private XslInput evaluateXslInput(VariableGraph data) {
        return evaluateXslInput(data, true);
    }

    /**
     * The cached path maps IOException to IllegalStateException. The uncached path writes every
     * variable, then the preferences, platform and MATLAB sections, the last without the path.
     */
    private XslInput evaluateXslInput(VariableGraph data, boolean useCache) {
        if (useCache) {
            try {
                return fXslInputCache.get(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        // Write all variables' values into a new Project XSL XML DOM (in memory)
        final XmlGenerationContext context = new XmlGenerationContext();
        XmlWriter writer = ProjectManager.createXslInputRoot(fProject, context);

        data.writeAllXml(writer);
        ProjectManager.writePrefsSection(ProjectManager.getPrefsWatcher(fProject), writer);
        ProjectManager.writePlatformSection(writer);
        ProjectManager.writeMatlabSection(fProject, writer, new XmlGenerationContext(XmlGenerationFlag.EXCLUDE_PATH));

        return new XslInput(writer.getXML());
    }

    /**
     * Always uncached, then parsed into a reader for generators that need XML rather than
     * XslInput.
     */
    private XmlReader readXslInput(VariableGraph data) {
        try {
            final String xml = evaluateXslInput(data, false).getText();
            return XmlApi.getInstance().read(xml);

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only keys already in allChildKeys can become dependencies, which is why initializeData links
     * the build deliverables twice. A null source adds nothing.
     */
    private void addDependencies(String dependentKey, ReferenceSource referenceSource, Set<String> allChildKeys) {
        if (referenceSource != null) {
            for (String usedKey : allChildKeys) {
                if (referenceSource.hasReference(usedKey)) {
                    fData.addDependency(dependentKey, usedKey);
                }
            }
        }
    }

    public boolean hasPendingMatlabDefaults() {
        synchronized (fPendingMatlabDefaults) {
            return !fPendingMatlabDefaults.isEmpty();
        }
    }

    private void addPendingMatlabDefault(String key) {
        synchronized (fPendingMatlabDefaults) {
            fPendingMatlabDefaults.add(key);
        }
    }

    private void removePendingMatlabDefault(String key) {
        // Queued runnables are collected under the lock but run after releasing it, on whichever
        // thread removed the last key.
        List<Runnable> ready = new ArrayList<Runnable>();
        synchronized (fPendingMatlabDefaults) {
            fPendingMatlabDefaults.remove(key);
            if (fPendingMatlabDefaults.isEmpty()) {
                ready.addAll(fAfterPendingComputations);
                fAfterPendingComputations.clear();
            }
        }
        for (Runnable code : ready) {
            code.run();
        }
    }

    /**
     * Runs the code, on the thread that clears the last pending key, once no default or option
     * list computed by the host is pending. It runs at once when none is, or when the host is not
     * available to deliver them.
     */
    public void afterPendingComputations(Runnable code) {
        synchronized (fPendingMatlabDefaults) {
            // When MATLAB is not available no result can arrive to clear the set, so the code runs
            // at once.
            if (Matlab.isMatlabAvailable() && !fPendingMatlabDefaults.isEmpty()) {
                fAfterPendingComputations.add(code);
                return;
            }
        }
        code.run();
    }
    
    public boolean isAffectedByPendingMatlabDefaults(String key) {
        // Recurses through the dependency graph under the same reentrant lock. If X depends on Y
        // and Y depends on a pending Z, X counts as affected.
        synchronized (fPendingMatlabDefaults) {
            Set<String> deps = fData.getDependenciesOf(key);
            for (String dep : deps) {
                if (fPendingMatlabDefaults.contains(dep) || isAffectedByPendingMatlabDefaults(dep)) {
                    return true;
                }
            }
            
            return false;
        }
    }

    private class DynamicFileSubsetGenerator extends VariableGraph.AbstractGenerator {
        private final DynamicFileSubset fSubset;
        private final String fKey;

        DynamicFileSubsetGenerator(String key, DynamicFileSubset subset) {
            fSubset = subset;
            fKey = key;
        }

        /**
         * Evaluates the subset on parsed XSL input from the given graph, uncached.
         */
        public Object generateValue(String key, VariableGraph data) {
            return fSubset.evaluate(readXslInput(data));
        }
    }

    private class SpecialFileGenerator extends VariableGraph.AbstractGenerator {
        final private SpecialFile fFile;

        SpecialFileGenerator(SpecialFile specialFile) {
            fFile = specialFile;
        }

        /**
         * The special file's location is computed from parsed XSL input of the given graph.
         */
        public Object generateValue(String key, VariableGraph fxData) {
            return fFile.getLocation(readXslInput(fxData));
        }
    }

    private class ParamBooleanAttributeGenerator extends VariableGraph.AbstractGenerator {
        private final DynamicTargetAttribute fAttribute;
        final private String fKey;
        private final Set<String> fProfiles;

        ParamBooleanAttributeGenerator(String key, DynamicTargetAttribute attribute, Set<String> profiles) {
            fAttribute = attribute;
            fKey = key;
            // The profile set is copied, so later changes to the caller's set do not affect this
            // generator.
            fProfiles = new HashSet<String>(profiles);
        }

        public Object generateValue(String key, VariableGraph fxData) {
            // A profile restriction is checked first: with profiles {"a"} and "b" selected the
            // result is false without evaluating the attribute.
            if (!fProfiles.isEmpty()) {
                Profile selected = (Profile) fxData.getValue(Configuration.SELECTED_PROFILE_PROPERTY);
                if (!fProfiles.contains(selected.getKey())) {
                    return false;
                }
            }

            // No attribute means true; otherwise the attribute is evaluated on the cached XSL
            // input.
            return fAttribute == null || fAttribute.evaluateBoolean(evaluateXslInput(fxData));
        }
    }

    private class ParamStringAttributeGenerator extends VariableGraph.AbstractGenerator {
        private final DynamicTargetAttribute fAttribute;
        final private String fKey;

        ParamStringAttributeGenerator(String key, DynamicTargetAttribute attribute) {
            fAttribute = attribute;
            fKey = key;
        }

        public Object generateValue(String key, VariableGraph fxData) {
            // No attribute means null, which callers read as having no syntax string.
            return fAttribute == null ? null : fAttribute.evaluateString(evaluateXslInput(fxData));
        }
    }

    private class ParamDefaultGenerator extends VariableGraph.AbstractGenerator {
        private final Param fParam;

        ParamDefaultGenerator(Param param) {
            fParam = param;
        }

        public Object generateValue(String key, VariableGraph data) {
            // Option-based params take the option list's default, but before loading finishes they
            // return "" without reading the list.
            if (fParam.getOptionExpression() != null) {
                if (!fLoaded) {
                    return "";
                }
                return getParamOptions(fParam.getKey()).getDefault();
            }

            DynamicTargetAttribute expression = fParam.getDefaultValueAttribute();
            ParamType type = fParam.getType();

            if (expression != null) {
                XmlReader xslOutput = null;
                try {
                    xslOutput = expression.evaluate(evaluateXslInput(data));

                    // Normalize the white space of simple type values
                    if (type.isSimple()) {
                        // Simple types have their text whitespace-normalized and rewrapped in a
                        // "data" element before deserializing.
                        try {
                            XmlWriter child = XmlApi.getInstance().create("data").writeText(StringUtils.normalizeSpace(xslOutput.readText()));
                            xslOutput = XmlApi.getInstance().read(child.getXML());
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    // A value the type rejects becomes IllegalStateException quoting the XSL
                    // output.
                    return type.deserialize(fProject, fParam, xslOutput);
                } catch (InvalidParameterValueException e) {
                    throw new IllegalStateException("The default parameter XSL for " + fParam.getKey()
                            + " generated the unacceptable result: " + xslOutput.getXML());
                }
            }

            // Without an expression the param type supplies the default.
            return type.getDefaultValue(fParam);
        }
    }

    /**
     * Holds the last MATLAB result for one param and returns it until a newer one arrives through
     * the callback.
     */
    private class MatlabBasedDefaultGenerator extends VariableGraph.AbstractGenerator {
        private final Param fParam;
        private final MatlabExpression fExpression;
        private Object fResult;

        MatlabBasedDefaultGenerator(Param param) {
            fParam = param;
            fExpression = param.getDefaultValueExpression();
            // Until MATLAB answers, the value is whatever an empty result converts to for this
            // parameter's type, or the type's own default for an int parameter.
            fResult = fParam.getType() == ParamType.INT ? fParam.getType().getDefaultValue(fParam) : convertResult("");
        }

        public Object generateValue(final String key, final VariableGraph data) {
            Logger.log(this, "generateValue", "Generating default for %s", fParam.getKey());

            // Each call marks the key pending in both the graph and this configuration, even when
            // no evaluation starts.
            fData.notifyPendingAsyncLoad(key);
            addPendingMatlabDefault(fParam.getKey());

            // An evaluation starts only after loading has finished and when none of this param's
            // dependencies awaits its own MATLAB result.
            if (fLoaded && !isAffectedByPendingMatlabDefaults(fParam.getKey())) {
                final DefaultXpathEvaluator evaluator = new DefaultXpathEvaluator("configuration");
                final ParameterRunnable finishLogic = new ParameterRunnable<Object>() {
                    public void run(Object param) {
                        // The callback clears the pending mark before storing the converted result
                        // as the graph's default, so any queued afterPendingComputations code runs
                        // before the new default is stored.
                        removePendingMatlabDefault(fParam.getKey());
                        fResult = convertResult(param);
                        fData.setDefaultValue(fParam.getKey(), fResult);
                    }
                };

                // When MATLAB is unavailable no evaluation is started and the held value is
                // returned.
                if (Matlab.isMatlabAvailable()) {
                    fExpression.evaluateAsObject(evaluator.compileInput(evaluateXslInput(data, false).getText()),
                            evaluator, finishLogic);
                }

            } else {
                Logger.log(this, "generateValue", "Not ready to run callback for %s, so returning %s", fParam.getKey(), fResult);
            }

            return fResult;
        }

        /**
         * Convert the MATLAB result to a value of the parameter's expected type.
         */
        private Object convertResult(Object result) {
            // Converts by declared type. STRING uses toString and FILE wraps the text. INT takes a
            // numeric string or the first element of a double or int array, so double[]{3.7} gives
            // 3. BOOLEAN treats "1" or "true" (any case) as true, so "yes" is false, and a double
            // array is true only when its first element equals 1.
            switch (fParam.getType()) {
            case STRING:
                return result.toString();
            case FILE:
                return new File(result.toString());
            case INT:
                if (result instanceof String) {
                    return new Integer((String) result);
                } else if (result instanceof double[]) {
                    return (int) ((double[]) result)[0];
                } else if (result instanceof int[]) {
                    return ((int[]) result)[0];
                }
                throw new IllegalArgumentException("Unsupported type for int default value: " + result.getClass());
            case BOOLEAN:
                if (result instanceof String) {
                    return result.equals("1") || Boolean.parseBoolean((String) result);
                } else if (result instanceof double[]) {
                    return ((double[]) result)[0] == 1;
                } else if (result instanceof boolean[]) {
                    return ((boolean[]) result)[0];
                }
            }
            // Types other than these four, and BOOLEAN results of an unlisted kind, end here.
            throw new IllegalArgumentException("MATLAB expression not supported as default value for " + fParam.getType());
        }
    }

    /**
     * Generates an enum param's option list asynchronously and, through access, starts an
     * on-demand load on first read.
     */
    private class EnumOptionsGenerator implements VariableGraph.Generator {
        private final String fKey;
        private final Param fParam;
        private final EnumOptionExpression fExpression;
        private OptionListWithDefault fOptions;
        /**
         * Volatile because the MATLAB callback and the event dispatch thread write these flags
         * while readers may run on other threads.
         */
        private volatile boolean fReallyLoaded;
        private volatile boolean fLoading;
        
        EnumOptionsGenerator(String key, Param param) {
            fKey = key;
            fParam = param;
            fExpression = param.getOptionExpression();
            // Starts as the shared placeholder, so isUninitialized reports true until a real list
            // is stored.
            fOptions = UNINITIALIZED_ENUM_OPTION_LIST;
        }
        
        boolean isReallyLoaded() {
            return fReallyLoaded;
        }

        public Object generateValue(String key, VariableGraph fxData) {
            return generateValue(key, fxData, false);
        }
        
        public Object access(String key, Object value, VariableGraph fxData) {
            // For on-demand params the first read with no load done or running starts a forced
            // load; every other read returns the stored value.
            if (fParam.shouldLoadOptionsOnDemand() && !fReallyLoaded && !fLoading) {
                return generateValue(key, fxData, true);
            } else {
                return value;
            }
        }

        public Object generateValue(final String key, final VariableGraph fxData, final boolean forceLoad) {
            Logger.log(this, "generateValue", "Generating options for %s", fParam.getKey());

            // Marks the options key pending on every call; the callback, or the on-demand branch,
            // removes it.
            addPendingMatlabDefault(fKey);
            fData.notifyPendingAsyncLoad(key);

            if (fLoaded && !isAffectedByPendingMatlabDefaults(fKey)) {

                // Save some of the current state that we can use later to give us as much information
                // as we can about this evaluation attempt
                final Thread originalThread = Thread.currentThread();
                // Held in a Holder so the callback can re-run itself from the event dispatch
                // thread.
                final Holder<ParameterRunnable<OptionListWithDefault>> finishLogic = new Holder<ParameterRunnable<OptionListWithDefault>>();
                final Holder<Boolean> forceExit = new Holder<Boolean>(false);

                finishLogic.set(new ParameterRunnable<OptionListWithDefault>() {
                    public void run(final OptionListWithDefault options) {
                        Logger.log(EnumOptionsGenerator.this, "generateValue", "Processing MATLAB result for %s options: %s", fParam.getKey(), options);

                        // The pending mark is cleared and the flags are updated before the result
                        // is applied, so a deferred rerun clears it again and updates the flags
                        // again to the same values.
                        removePendingMatlabDefault(fKey);
                        fOptions = options;
                        fReallyLoaded = true;
                        fLoading = false;

                        // The second run, on the event dispatch thread, skips the thread test and
                        // applies the result.
                        if (forceExit.get()) {
                            // already deferred to the EDT once; apply now

                        } else if (Thread.currentThread().equals(originalThread) && !fInitializedOnMatlabThread) {
                            // The callback ran on the original thread, so defer applying the result to the EDT.
                            Logger.log(EnumOptionsGenerator.this, "generateValue", "Deferring processing for %s options to EDT", fParam.getKey());
                            // A callback that runs on the thread that asked for the options, when
                            // this configuration was not built on the MATLAB thread, is rerun
                            // later on the event dispatch thread instead of applying now.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // make the rerun apply the result instead of deferring again
                                    forceExit.set(true);

                                    finishLogic.get().run(options);
                                }
                            });
                            return;
                        }

                        Logger.log(EnumOptionsGenerator.this, "generateValue", "Applying %s for %s", fOptions, fParam.getKey());

                        try {
                            // Failures while storing the options are printed and logged, and the
                            // current-value check still runs.
                            fData.setValue(fKey, fOptions);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            Logger.log(EnumOptionsGenerator.this, "generateValue", "panic");
                        }

                        // Keep the current value only if it is non-empty and either in the new options list
                        // or arbitrary values are allowed; otherwise reset it to the new default.
                        final String currentValue = getParamAsString(fParam.getKey());
                        // With options {"a","b"} a current value "a" stays, "c" stays only when
                        // arbitrary values are allowed for this key, and "" or null is replaced by
                        // the list's default.
                        if (currentValue != null && currentValue.length() != 0 &&
                                (options.getOptions().containsKey(currentValue) || isArbitraryEnumValueAllowed(fParam.getKey()))) {
                            Logger.log(EnumOptionsGenerator.this, "generateValue", "No need to reset current value for %s", fParam.getKey());
                        } else {
                            Logger.log(EnumOptionsGenerator.this, "generateValue", "Resetting current value for %s to %s", fParam.getKey(), options.getDefault());
                            fData.setValue(fParam.getKey(), options.getDefault());
                        }
                    }

                });

                // Starts an evaluation only with MATLAB available and no load in flight, and only
                // when forced or the param does not load on demand.
                if (Matlab.isMatlabAvailable() && !fLoading && (forceLoad || !fParam.shouldLoadOptionsOnDemand())) {
                    Logger.log(this, "generateValue", "Evaluating MATLAB options callback for %s", fParam.getKey());
                    fLoading = true;
                    fExpression.evaluate(evaluateXslInput(fxData, false), finishLogic.get());

                } else {
                    // Otherwise a one-entry preliminary list is built; only on-demand params drop
                    // their pending mark here.
                    if (fParam.shouldLoadOptionsOnDemand()) {
                        // The options will be loaded later on access
                        removePendingMatlabDefault(fKey);
                    }

                    // Use the current value as the preliminary result
                    String currentValue = getParamAsString(fParam.getKey());
                    Map<String, String> options = new LinkedHashMap<String, String>();
                    if (currentValue != null) {
                        // Add the current value as the only option so that nothing else changes, yet
                        // the renderer still renders properly. 
                        options.put(currentValue, currentValue); 
                    }
                    // Current value "x" gives options {"x":"x"} with default "x". A null current
                    // value gives an empty list with a null default.
                    fOptions = new OptionListWithDefault(options, currentValue);

                }
            } else {
                Logger.log(this, "generateValue", "Not ready to run MATLAB callback for %s, so returning %s", fParam.getKey(), fOptions);
            }
            Logger.log(this, "generateValue", "Returning preliminary value %s for %s", fOptions, fParam.getKey());

            // Returns the held list, which may be the placeholder or the preliminary list until a
            // callback applies the real one.
            return fOptions;
        }
    }

    private class SelectedProfileGenerator extends VariableGraph.AbstractGenerator {
        public Object generateValue(String key, VariableGraph data) {
            Profile defaultProfile = fTarget.getDefaultProfile();
            // check to see if there is a profile property which is true and use it
            // else return the default profile
            for (Profile profile : fTarget.getProfiles()) {
                // Profiles are tried in target order and the first whose selection expression is
                // true wins. Profiles without one are skipped, and the default profile is the
                // fallback.
                if (profile.getSelectedAttribute() != null) {
                    if (profile.getSelectedAttribute().evaluateBoolean(evaluateXslInput(data, false))) {
                        return profile;
                    }
                }
            }
            return defaultProfile;
        }
    }

    private class ProjectWindowTitleGenerator extends VariableGraph.AbstractGenerator {
        public Object generateValue(String key, VariableGraph data) {
            if (fTarget.getProjectWindowTitle() != null) {
                final String value = fTarget.getProjectWindowTitle().evaluateString(evaluateXslInput(data, false));
                // The evaluated title is used as a resource key, not as display text.
                return fTarget.getResourceString(value);
            }
            return null;
        }
    }

    private class PackageEnabledGenerator extends VariableGraph.AbstractGenerator {
        public Object generateValue(String key, VariableGraph data) {
            // No attribute means packaging is enabled.
            return fTarget.getPackageEnabledAttribute() == null || fTarget.getPackageEnabledAttribute().evaluateBoolean(evaluateXslInput(data, false));
        }
    }

    private class SettingsDialogWidthGenerator extends VariableGraph.AbstractGenerator {
        public Object generateValue(String key, VariableGraph data) {
            if (fTarget.getSettingsDialogWidth() != null) {
                final String value = fTarget.getSettingsDialogWidth().evaluateString(evaluateXslInput(data, false));
                // The evaluated text is trimmed and parsed, so " 640 " gives 640. Non-numeric text
                // throws NumberFormatException, and the value is 0 when the target has no
                // expression.
                return Integer.parseInt(value.trim());
            }
            return 0;
        }
    }

    private class SettingsDialogHeightGenerator extends VariableGraph.AbstractGenerator {
        public Object generateValue(String key, VariableGraph data) {
            if (fTarget.getSettingsDialogHeight() != null) {
                final String value = fTarget.getSettingsDialogHeight().evaluateString(evaluateXslInput(data, false));
                // Same rule as the width: trimmed integer text, or 0 when undefined.
                return Integer.parseInt(value.trim());
            }
            return 0;
        }
    }

    public boolean isArbitraryEnumValueAllowed(String key) {
        // If the key is found in the set then we return true
        return fArbitraryEnumValueAllowed.contains(key);
    }
    
    /**
     * Adding a present key or removing an absent one changes nothing.
     */
    public void setArbitraryEnumValueAllowed(String key, boolean allow) {
        if (allow) {
            fArbitraryEnumValueAllowed.add(key);
        } else {
            fArbitraryEnumValueAllowed.remove(key);
        }
    }
    
    public void loadingFinished() {
        Logger.log(this, "loadingFinished", "Entering loaded state");
        // fLoaded must be true before the defaults are regenerated, or every generator would again
        // return its preliminary value without asking MATLAB.
        fLoaded = true;
        fProfileManager.loadingFinished();
        regenerateDefaults();
    }

    /**
     * Regenerates the enum options and MATLAB-based defaults, then the values they affect.
     */
    public void regenerateDefaults() {
        // TreeSets give alphabetical regeneration order and drop duplicates.
        Set<String> directRegens = new TreeSet<String>();
        Set<String> indirectRegens = new TreeSet<String>();
        
        for (ParamSet paramSet : fTarget.getParamSets()) {
            for (Param param : paramSet.getParams()) {
                // A param with an option expression regenerates its options key plus everything
                // that key affects. A param with only a MATLAB default expression regenerates its
                // own key.
                if (param.getOptionExpression() != null) {
                    String key = ENUM_OPTIONS_PREFIX + param.getKey();
                    directRegens.add(key);
                    indirectRegens.addAll(fData.getAllAffectedVariables(key));
                } else if (param.getDefaultValueExpression() != null) {
                    directRegens.add(param.getKey());
                }
            }
        }

        Logger.log(this, "regenerateDefaults", "Regenerating directly affected values: %s", directRegens);
        // Direct keys go first so the affected values are recomputed after their inputs have been
        // requested.
        fData.generateDefaults(directRegens);
        Logger.log(this, "regenerateDefaults", "Regenerating indirectly affected values: %s", indirectRegens);
        fData.generateDefaults(indirectRegens);
    }

    private class ParamSerializer implements VariableGraph.XmlSerializer {
        private final Param fParam;

        ParamSerializer(Param param) {
            fParam = param;
        }

        /**
         * Writes the value through the param's type into an element named after the param key.
         */
        public String serialize(Object object) {
            XmlWriter paramOutput = XmlApi.getInstance().create(fParam.getKey());
            
            fParam.getType().serialize(fProject, fParam, object, paramOutput, false);
            return paramOutput.getXML();
        }
    }

    private class FileSetSerializer implements VariableGraph.XmlSerializer {
        public String serialize(Object object) {
            final FileSetInstance fileSet = (FileSetInstance) object;
            
            // Write a configuration XML containing the file-set, then read back just the file-set XML.
            final XmlWriter output = XmlApi.getInstance().create("configuration");
            // Writes the file set inside a temporary "configuration" element, then extracts only
            // the child named by the file-set key; parse errors become IllegalStateException.
            ProjectManager.serializeFileSet(fProject.getFile(), Configuration.this, output, fileSet.getDefinition(), fileSet, new XmlGenerationContext());
            
            try {
                return XmlApi.getInstance().read(output.getXML()).getChild(fileSet.getDefinition().getKey()).getXML();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}

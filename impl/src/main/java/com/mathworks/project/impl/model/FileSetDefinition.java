package com.mathworks.project.impl.model;

import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition class for a file set. All values immutable - note that the constructor builds an assembly of all the
 * basic components, so if any of those components are changed later, the definition does not change.
 */
@SuppressWarnings("PMD.GodClass")
public final class FileSetDefinition {
    private final String fKey;
    private final String fName;
    private final String fSingleFileName;
    private final String fDescription;
    private final String fSizeError;
    private final String fPatternError;
    private final String fCustomDataWidgetClassName;
    private final String fCustomFileSetActionClassName;
    private final DynamicTargetAttribute fHelpKey;
    private final boolean fAllowDirectories;
    private final int fMaxCount;
    private final int fMinCount;
    private final List<EntityDefinition> fEntities;
    private final List<FileSetRule> fRules;
    private final List<FileSetFilter> fFilters;
    private final List<SpecialFile> fSpecialFiles;
    private final boolean fExcludeFromChecksum;

    /**
     * This is the only key for which isSizeEstimateExpected returns true.
     */
    public static final String PACKAGE_FILE_SET_KEY = "fileset.package";

    public FileSetDefinition(final String key,
                             final String name,
                             final String singleFileName,
                             final String description,
                             final String sizeError,
                             final String patternError,
                             final String customDataWidgetClassName,
                             final String customFileSetActionClassName,
                             final DynamicTargetAttribute helpKey,
                             final boolean allowDirectories,
                             final int minCount,
                             final int maxCount,
                             final List<EntityDefinition> entities,
                             final List<FileSetRule> rules,
                             final List<FileSetFilter> filters,
                             final List<SpecialFile> specialFiles,
                             final boolean excludeFromChecksum) {
        // Asserts only run with assertions enabled, so without them a null key, name or list gets
        // through here. The single file name, description and help key may be null.
        assert key != null;
        assert name != null;
        assert rules != null;
        assert filters != null;
        assert entities != null;
        assert specialFiles != null;
        fKey = key;
        fName = name;
        fSingleFileName = singleFileName;
        fHelpKey = helpKey;
        // A null message falls back to the built-in resource text. An empty string is kept as
        // given.
        fSizeError = sizeError == null ? BuiltInResources.getString("error.fileset.size") : sizeError;
        fPatternError = patternError == null ? BuiltInResources.getString("error.fileset.pattern") : patternError;
        fDescription = description;
        fCustomDataWidgetClassName = customDataWidgetClassName;
        fCustomFileSetActionClassName = customFileSetActionClassName;
        fAllowDirectories = allowDirectories;
        fMinCount = minCount;
        fMaxCount = maxCount;
        // Each list is copied, so later changes to the caller's lists do not reach this
        // definition. The elements themselves are shared, not copied.
        fEntities = new ArrayList<EntityDefinition>(entities);
        fRules = new ArrayList<FileSetRule>(rules);
        fFilters = new ArrayList<FileSetFilter>(filters);
        fSpecialFiles = new ArrayList<SpecialFile>(specialFiles);
        fExcludeFromChecksum = excludeFromChecksum;
    }

    /**
     * @return the unique identifier for this file set.
     */
    public String getKey() { return fKey; }

    /**
     * @return the help key for this file set.
     */
    public DynamicTargetAttribute getHelpKey() { return fHelpKey; }

    /**
     * @return the name of this file set.
     */
    public String getName() { return fName; }

    /**
     * @return the single file name for this file set.
     */
    public String getSingleFileName() { return fSingleFileName; }

    /**
     * @return the description for this file set.
     */
    public String getDescription() { return fDescription; }

    /**
     * @return the class name of a custom data widget for this file set.
     */
    public String getCustomDataWidgetClassName() { return fCustomDataWidgetClassName; }

    /**
     * @return the class name of a custom file set action for this file set.
     */
    public String getCustomFileSetActionClassName() { return fCustomFileSetActionClassName; }

    /**
     * @return whether a size estimate is expected for this file set.
     */
    public boolean isSizeEstimateExpected() { return fKey.equals(PACKAGE_FILE_SET_KEY); }

    /**
     * @return the error to show if the size check for this file set fails.
     */
    public String getSizeError() { return fSizeError; }

    /**
     * @return the error to show if the pattern check for this file set fails.
     */
    public String getPatternError() { return fPatternError; }

    /**
     * @return the maximum number of files for this file set.
     */
    public int getMaxCount() { return fMaxCount; }

    /**
     * @return the minimum number of files for this file set.
     */
    public int getMinCount() { return fMinCount; }

    /**
     * @return the root level entities for this file set  (could be empty list).
     */
    public List<EntityDefinition> getRootLevelEntities() { return new ArrayList<EntityDefinition>(fEntities); }

    /**
     * @param key an entity key.
     * @return the root level entity definition with the specified key (could be null).
     */
    public EntityDefinition getRootLevelEntity(final String key) {
        // The first entity with a matching key wins, so a later duplicate key is never returned. A
        // null key matches nothing and gives null.
        for (final EntityDefinition definition : fEntities) {
            if (definition.getKey().equals(key)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * @return number of levels in the hierarchy.
     */
    public int getHierarchyLevels() {
        // Entities add a second level under the file set. For example, an empty entity list gives
        // 1 and any entities give 2.
        return (!fEntities.isEmpty() ? 2 : 1);
    }

    /**
     * @return whether this file set allows directories.
     */
    public boolean allowsDirectories() { return fAllowDirectories; }

    /**
     * @param file a file to consider.
     * @return whether a specified file is allowed by this file set.
     */
    public boolean allow(final File file) { return allow(file, fRules, fAllowDirectories); }

    /**
     * @param file           a file to consider.
     * @param rules          a list of file set rules to evaluate.
     * @param allowFolders   whether folders are allowed.
     * @return whether a specified file would be allowed or not by a specified set of file set rules.
     */
    public static boolean allow(final File file, final List<FileSetRule> rules, final boolean allowFolders) {
        // The flag alone decides for directories. Rules are not consulted for them.
        if (file.isDirectory()) {
            return allowFolders;   // Always allow folders or not (as requested).
        }
        // Files are denied by default, so an empty rule list or no matching rule rejects the file.
        boolean allow = false;     // Start by not allowing files.
        for (final FileSetRule rule : rules) {
            if (rule.appliesTo(file)) {
                // Rule order matters because the last matching rule overrides earlier ones. For
                // example, an allow rule for "*.m" followed by a deny rule for "test*.m" rejects
                // "test1.m". In the reverse order the same file is allowed.
                allow = !rule.isDenyRule();  // The last applicable rule decides.
            }
        }
        return allow;
    }

    /**
     * @return the list of file set filters (could be empty list).
     */
    public List<FileSetFilter> getFilters() { return new ArrayList<FileSetFilter>(fFilters); }

    /**
     * @return the list of special files for this file set (could be empty list).
     */
    public List<SpecialFile> getSpecialFiles() {
        // A copy is returned so callers cannot change the stored list.
        return new ArrayList<SpecialFile>(fSpecialFiles);
    }

    /**
     * @param key a special file key.
     * @return the special file with the specified key (could be null).
     */
    public SpecialFile getSpecialFile(final String key) {
        // As with entities, the first file with a matching key is returned, and a null key gives
        // null.
        for (final SpecialFile file : fSpecialFiles) {
            if (file.getKey().equals(key)) {
                return file;
            }
        }
        return null;
    }

    /**
     * @return whether this file set is excluded from the checksum.
     */
    public boolean isExcludedFromChecksum() { return fExcludeFromChecksum; }

    /**
     * The key alone is the display text, so two definitions with the same key print the same.
     */
    @Override
    public String toString() { return fKey; }
}

/*
 * Carries the state of one XML generation pass: flags, parameter keys to leave out, and a cache of
 * generated XML. Contexts made by withFlags, withoutFlags or the key-adding constructor copy the
 * flags and excluded keys but share the cache map and reference set with their source. Cache
 * entries are keyed by the caller's key plus the sorted excluded-key list, so contexts with
 * different exclusions never read each other's XML.
 */
package com.mathworks.project.impl.model;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class XmlGenerationContext {

    private Map<String, String> fXmlByBranchKey;
    private String fMatlabSection;
    private String fGenericBranchKey;
    private GeneratedReferenceSet fReferenceSet;
    private final Set<String> fExcludedParameterKeys;
    private final Set<XmlGenerationFlag> fFlags;

    XmlGenerationContext(final GeneratedReferenceSet referenceDefinitions) {
        // Chains to the flags constructor with no flags, so this context starts with an empty
        // cache and no excluded keys.
        this();
        fReferenceSet = referenceDefinitions;
    }

    XmlGenerationContext(XmlGenerationFlag... flags) {
        fFlags = EnumSet.noneOf(XmlGenerationFlag.class);
        fFlags.addAll(Arrays.asList(flags));

        /* build from scratch */
        fXmlByBranchKey = new HashMap<String, String>();
        fExcludedParameterKeys = new HashSet<String>();
        fGenericBranchKey = generateGenericBranchKey();
    }

    XmlGenerationContext(final XmlGenerationContext context,
                         String key) {
        // The branch key must be rebuilt after adding the key, because the copy constructor
        // computed it from the old set.
        this(context);

        /* add another excluded parameter key to set */
        fExcludedParameterKeys.add(key);
        fGenericBranchKey = generateGenericBranchKey();
    }

    XmlGenerationContext withFlags(XmlGenerationFlag... flags) {
        // Returns a new context and leaves this one's flags untouched, though both still write to
        // the same XML cache.
        XmlGenerationContext context = new XmlGenerationContext(this);
        context.fFlags.addAll(Arrays.asList(flags));
        return context;
    }

    XmlGenerationContext withoutFlags(XmlGenerationFlag... flags) {
        XmlGenerationContext context = new XmlGenerationContext(this);
        context.fFlags.removeAll(Arrays.asList(flags));
        return context;
    }

    private XmlGenerationContext(final XmlGenerationContext context) {
        // fMatlabSection is not copied here, so every derived context starts with it null.
        fReferenceSet = context == null ? null : context.fReferenceSet;

        /* rebuild excluded parameter set */
        fExcludedParameterKeys = new HashSet<String>();

        if (context == null) {
            /* build from scratch */
            fXmlByBranchKey = new HashMap<String, String>();
            fFlags = EnumSet.noneOf(XmlGenerationFlag.class);
        } else {
            /* copy */
            fFlags = EnumSet.noneOf(XmlGenerationFlag.class);
            fFlags.addAll(context.fFlags);

            // The map is shared by reference, not copied, so setXML on a derived context is
            // visible to its source and siblings.
            fXmlByBranchKey = context.fXmlByBranchKey;
            fExcludedParameterKeys.addAll(context.fExcludedParameterKeys);
        }

        fGenericBranchKey = generateGenericBranchKey();
    }

    public boolean hasFlag(XmlGenerationFlag flag) {
        return fFlags.contains(flag);
    }

    /*
    * Has the parameter with the given key been excluded?
    */
    public boolean isParameterKeyExcluded(String key) {
        return fExcludedParameterKeys.contains(key);
    }

    public void setXML(final String key,
                       final String widgetXML) {
        // With excluded keys {b, a} and key "widget", the entry is stored under "widget: [a, b]";
        // with none excluded, under "widget: []".
        final String branchKey = generateBranchKey(key);
        fXmlByBranchKey.put(branchKey, widgetXML);
    }

    public String getXML(final String key) {
        final String branchKey = generateBranchKey(key);
        return fXmlByBranchKey.get(branchKey);
    }

    public void setMatlabSection(String section) {
        fMatlabSection = section;
    }

    public String getMatlabSection() {
        return fMatlabSection;
    }

    String generateBranchKey(String key) {
        return key + ": " + fGenericBranchKey;
    }

    private String generateGenericBranchKey() {
        // Sorting through a TreeSet makes the result independent of insertion order, so {a, b} and
        // {b, a} give the same branch key.
        return Arrays.toString(new TreeSet<String>(fExcludedParameterKeys).toArray(new String[fExcludedParameterKeys.size()]));
    }

    public String[] getExcludedKeys() {
        return new TreeSet<String>(fExcludedParameterKeys).toArray(new String[fExcludedParameterKeys.size()]);
    }

    public File getReferenceFile(final FileSetDefinition fileset,
                                 final File reference) {
        // Without a reference set the given file is returned unchanged.
        return (fReferenceSet == null) ? reference : fReferenceSet.getReferenceFile(fileset, reference);
    }
}

package com.mathworks.project.impl.model;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.FileSystemUtils;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.Converter;
import com.mathworks.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of ProjectVersionSupport capable of translating among
 * arbitrary translation XSLTs registered through the addTranslationResource methods.
 */
public final class DefaultProjectVersionSupport implements ProjectVersionSupport {

    /**
     * Adjacency map of the translation graph. It maps a source target/version pair to each pair
     * reachable in one step and the converter for that step. Only one converter is kept per edge,
     * so registering the same pair again replaces the earlier one.
     */
    private final Map<Identifier, Map<Identifier, Converter<String, String>>> fTable;

    /**
     * Key is the target/version pair of a translation target that is private.
     * Translations into it are refused unless they are target conversions. The
     * value holds the source targets that are refused; null refuses all of them.
     */
    private final Map<Identifier, Set<String>> fPrivateVersions;

    /**
     * Null stands for both a null and an empty name, so later code only has to test for null to
     * use the default factory.
     */
    private final String fTransformerFactory;

    // True if a backup of the project is written when it is converted.
    private final boolean fBackupWhenConverting;

    /**
     * Constructs a default version support with no back-up during translation.
     */
    public DefaultProjectVersionSupport() {
        this(false);
    }

    /**
     * @param backupWhenConverting If true, a backup of the project is made when converting.
     */   
    public DefaultProjectVersionSupport(final boolean backupWhenConverting) {
        this(null, backupWhenConverting);
    }
    
    /**
     * @param transformerFactory class name of XSLT transformer factory (null or
     *                           empty to use the default)
     * @param backupWhenConverting If true, a backup of the project is made when converting.
     */   
    public DefaultProjectVersionSupport(final String transformerFactory, final boolean backupWhenConverting) {
        fBackupWhenConverting = backupWhenConverting;
        fTable = new HashMap<Identifier, Map<Identifier, Converter<String, String>>>();
        fPrivateVersions = new HashMap<Identifier, Set<String>>();
        fTransformerFactory = transformerFactory == null || transformerFactory.isEmpty() ? null : transformerFactory;
    }

    /**
     * Marks a specific translation target as private within a version in this
     * version support.
     *
     * @param targetKey  key of the translation target that is private
     * @param version    version of the private translation target
     */
    public void markTranslationAsPrivate(final String targetKey, final String version) {
        markTranslationAsPrivate(targetKey, version, null);
    }

    /**
     * Marks a specific translation target as private within a version in this
     * version support.
     *
     * @param targetKey  key of the translation target that is private
     * @param version    version of the private translation target
     * @param translatableTargets source targets that may not translate into this
     *                            private target (null for all)
     */
    public void markTranslationAsPrivate(final String targetKey, final String version, final Set<String> translatableTargets) {
        // The set is copied so later changes to the caller's set do not change which sources are
        // refused. A null set stays null and refuses every source.
        fPrivateVersions.put(new Identifier(targetKey, version), translatableTargets != null ? new HashSet<String>(translatableTargets) : null);
    }

    /**
     * Adds translation resources to this version support.
     *
     * @param location    location where resources are to be found
     * @param targetKeys  target keys to assign translations to
     */
    public void addTranslationResources(final File location, final Collection<String> targetKeys) {
        // Only files directly inside the "resources" subfolder are scanned. listFiles returns null
        // when that folder is missing or unreadable, and then nothing is registered.
        File[] files = new File(location, "resources").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("translate_") && file.getName().endsWith(".xsl") && !file.isDirectory()) {
                    final int to = file.getName().indexOf("_to_");
                    final int end = file.getName().indexOf(".xsl");
                    // Names take the form translate_<from>_to_<to>.xsl. For example,
                    // "translate_1.0_to_2.0.xsl" registers a step from "1.0" to "2.0". A name
                    // without "_to_" before ".xsl" is skipped.
                    if (to > -1 && end > to) {
                        final String from = file.getName().substring("translate_".length(), to);
                        final String toVersion = file.getName().substring(to + "_to_".length(), end);
                        // The same file is registered once per target key, so it serves every
                        // listed target and only changes the version.
                        for (String targetKey : targetKeys) {
                            addTranslationResource(targetKey, from, toVersion, file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a translation from a specific file to the version support.
     *
     * @param targetKey  key of translation target to translate
     * @param from       source version
     * @param to         target version
     * @param file       file providing translation
     */
    public void addTranslationResource(final String targetKey, final String from, final String to, final File file) {
        addTranslation(new Identifier(targetKey, from), new Identifier(targetKey, to),
                new Converter<String,String>() {
                    public String convert(String value) {
                        try {
                            // The XSLT file is read again on each conversion, not at registration.
                            // A missing or unreadable file therefore shows up only when the step
                            // is used, as an IllegalStateException.
                            return XMLUtils.transform(value, FileSystemUtils.readText(RealFileSystem.getInstance().getEntry(new FileLocation(file))));
                        } catch (IOException e) {
                            throw new IllegalStateException("Error loading translation resource: " + file);
                        }
                    }
                });
    }

    /**
     * Adds a translation from a translation resource on the class path to the version support.
     *
     * @param targetKey     key of translation target to translate
     * @param from          source version
     * @param to            target version
     * @param resourcePath  path of resource on class path
     * @param resourceName  name of resource
     */
    public void addTranslationResource(final String targetKey, final String from, final String to, final String resourcePath, final String resourceName) {
        // The same key is used on both sides, so this only translates between versions of one
        // target.
        addTranslationResource(targetKey, from, targetKey, to, resourcePath, resourceName);
    }

    /**
     * Adds a translation from a translation resource on the class path to the version support.
     *
     * @param fromTarget    key of translation target to translate from
     * @param from          source version
     * @param toTarget      key of translation target to translate to
     * @param to            target version
     * @param resourcePath  path of resource on class path
     * @param resourceName  name of resource
     */
    public void addTranslationResource(
            final String fromTarget,
            final String from,
            final String toTarget,
            final String to,
            final String resourcePath,
            final String resourceName) {

        addTranslation(new Identifier(fromTarget, from), new Identifier(toTarget, to),
                new Converter<String,String>() {
                    public String convert(String value) {
                        // A path without a leading slash is resolved relative to this class's
                        // package.
                        final String resourceLocation = resourcePath + "/" + resourceName;
                        InputStream is;
                        try {
                            is = getClass().getResourceAsStream(resourceLocation);
                            if (is == null) {
                                throw new IllegalStateException("Missing translation resource " + resourceLocation);
                            }
                            return StringUtils.transformXML(value, StringUtils.read(is), fTransformerFactory);
                        } catch (IOException e) {
                            throw new IllegalStateException("Error loading translation resource " + resourceLocation);
                        }
                    }
                });
    }

    /**
     * Adds a translation to this version support.
     *
     * @param from       version to translate from
     * @param to         version to translate to
     * @param converter  converter to use to perform translation
     */
    private void addTranslation(final Identifier from, final Identifier to,
            final Converter<String, String> converter) {

        // The inner map is created the first time a pair gets an outgoing edge.
        Map<Identifier, Converter<String, String>> connections = fTable.get(from);
        if (connections == null) {
            connections = new HashMap<Identifier, Converter<String, String>>();
            fTable.put(from, connections);
        }
        connections.put(to, converter);
    }

    @Override
    public boolean canConvert(final String fromTargetKey, final String fromVersion,
            final String toTargetKey, final String toVersion) {
        return canConvert(fromTargetKey, fromVersion, toTargetKey, toVersion, false);
    }

    @Override
    public boolean canConvert(final String fromTargetKey, final String fromVersion,
            final String toTargetKey, final String toVersion, boolean targetConversion) {

        // Special case: cannot translate into a private version unless this is a
        // target conversion.
        Identifier toId = new Identifier(toTargetKey, toVersion);
        // A target conversion skips the privacy check, so a private pair stays reachable when the
        // target key changes.
        if (!targetConversion && fPrivateVersions.containsKey(toId)) {
            Set<String> translationTargets = fPrivateVersions.get(toId);
            // A non-null set refuses only the source targets it lists; other sources may still
            // translate in.
            if (translationTargets == null || translationTargets.contains(fromTargetKey)) {
                return false;
            }
        }

        // General case: there must be a path from the beginning to end.
        Identifier fromId = new Identifier(fromTargetKey, fromVersion);
        // Converting a pair to itself always succeeds, because findPath returns an empty list for
        // it.
        return findPath(fromId, toId, fTable) != null;
    }

    @Override
    public XmlReader convert(final XmlReader input, final String targetKey, final String version) {
        final Identifier id = getIdentifier(input);
        // findPath returns null when there is no path, so callers are expected to have checked
        // canConvert first.
        final List<Converter<String, String>> transforms = findPath(id, new Identifier(targetKey, version), fTable);
        return execute(input, transforms);
    }

    /**
     * @see com.mathworks.project.impl.model.ProjectVersionSupport#isBackupProjects()
     */
    public boolean isBackupProjects() {
        return fBackupWhenConverting;
    }
    
    /**
     * A document without a plugin-version attribute is treated as version "1.0". The target key
     * comes from the target attribute of the configuration child.
     */
    private static Identifier getIdentifier(XmlReader document) {
        String version = document.readAttribute("plugin-version");
        if (version == null) {
            version = "1.0";
        }
        final String targetKey = document.getChild(new String[]{"configuration"}).readAttribute("target");
        return new Identifier(targetKey, version);
    }

    /**
     * Converts an XML document, with a given starting version and ending
     * version, by applying the corresponding set of transforms. The set of
     * transforms used depends on translation pathways registered in the version
     * support.
     */
    private static XmlReader execute(XmlReader source, final List<Converter<String, String>> transforms) {
        // Transforms run in list order on the XML text. An empty list re-parses the unchanged XML.
        String xml = source.getXML();
        for (Converter<String, String> transform : transforms) {
            xml = transform.convert(xml);
        }
        try {
            return XmlApi.getInstance().read(xml);
        } catch (IOException e) {
            throw new IllegalStateException("Invalid XML produced during translation: " + xml, e);
        }
    }

    /**
     * Scans internal transforms for path between two versions. May recurse
     * internally.
     */
    private List<Converter<String, String>> findPath(final Identifier from, final Identifier to,
            final Map<Identifier, Map<Identifier, Converter<String, String>>> scanCandidate) {

        // If translating from version to itself, no translation is necessary
        if (from.equals(to)) {
            // A fresh empty list means no steps are needed, which is distinct from null, meaning
            // there is no path.
            return new ArrayList<Converter<String, String>>(0);
        }

        final Map<Identifier, Converter<String, String>> connections = scanCandidate.get(from);
        if (connections == null) {
            return null;
        }

        // Simple case: a single transform may be applied
        final Converter<String, String> transform = connections.get(to);
        if (transform != null) {
            // A direct edge is already the shortest non-empty path, so no search is needed.
            return Arrays.asList(transform);
        }

        // Otherwise, try each connection in turn and recurse
        final List<List<Converter<String, String>>> matches = new ArrayList<List<Converter<String, String>>>();
        // Every simple path is explored, not only the first one found, so the work grows quickly
        // as edges are added.
        for (Identifier intermediateCandidate : connections.keySet()) {
            // Create copy of table for use in recursion so that loops won't occur
            Map<Identifier, Map<Identifier, Converter<String, String>>> next =
                new HashMap<Identifier, Map<Identifier, Converter<String, String>>>(scanCandidate);
            // Only the copy loses the entry; the caller's table, fTable included, is left intact.
            next.remove(from);
            List<Converter<String, String>> result = findPath(intermediateCandidate, to, next);
            if (result != null) {
                List<Converter<String, String>> edge = new ArrayList<Converter<String, String>>();
                // The step into the intermediate pair is placed before the rest of the path.
                edge.add(connections.get(intermediateCandidate));
                edge.addAll(result);
                matches.add(edge);
            }
        }

        // Sort the results of recursion by length, shorter is better
        Collections.sort(matches, new Comparator<List<?>>() {
            public int compare(List<?> o1, List<?> o2) {
                return o1.size() - o2.size();
            }
        });

        // Pick first path in sorted list
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Map key for a target key and version pair. Both fields must be non-null, because hashCode
     * and equals dereference them.
     */
    private static class Identifier {
        private final String fTargetKey;
        private final String fVersion;

        Identifier(final String targetKey, final String version) {
            fTargetKey = targetKey;
            fVersion = version;
        }

        public int hashCode() {
            // Swapping key and version gives the same hash, but equals still tells such pairs
            // apart.
            return fTargetKey.hashCode() + fVersion.hashCode();
        }

        public boolean equals(final Object second) {
            /*
             * Use short-circuit logic; if either of these conditions fail, the
             * final comparison will fail.
             */
            return second instanceof Identifier
                && fTargetKey.equals(((Identifier) second).fTargetKey)
                && fVersion.equals(((Identifier) second).fVersion);
        }
    }
}

package com.mathworks.project.impl.model;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.FileSystemUtils;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for converting between older project configuration files
 *
 */
public final class ProjectVersionUtils {

    private ProjectVersionUtils() {}
    
    /**
     * @param reader the reader positioned to start reading a project configuration file
     * @param plugin the Plugin to get the translation configurations from
     * @param endingVersion the ending version desired
     * @return true if the current configuration in the reader can be converted to
     * the requested version
     */
    public static boolean canConvertToVersion(final XmlReader reader, Plugin plugin, String endingVersion) throws IOException
    {
        boolean canConvert = false;
        // Any root element other than "deployment-project" gives false.
        if (reader.getCurrentElementName().equals("deployment-project")) {
            String startingVersion = reader.readAttribute("plugin-version");
            // A file without a plugin-version attribute is treated as version "1.0".
            if (startingVersion == null) startingVersion = "1.0";
            if (startingVersion.equals(endingVersion)) {
                canConvert = true;
            } else {
                // The translation table is rebuilt from the plugin's resources folder on every
                // call.
                canConvert = findTranslationPath(startingVersion, endingVersion,
                                                     buildTranslationTable(plugin)) != null;
            }
        }
        return canConvert;
    }
        
    /**
     * This method will convert the input document to the desired plugin version
     * using the translations indicated using the provided Plugin.
     * @param reader an XmlReader positioned to read a project file's contents
     * @param plugin the Plugin used to search for translations
     * @param endingVersion the desired ending plugin version
     * @return the translated XmlReader if the translation occurred successfully;
     * otherwise, or if no translation was needed, the source XmlReader;
     * null if the reader is not positioned on a project
     */
    public static XmlReader convertToVersion(final XmlReader reader, Plugin plugin, String endingVersion)
        throws IOException
    {
        if (reader.getCurrentElementName().equals("deployment-project")) {
            String startingVersion = reader.readAttribute("plugin-version");
            if (startingVersion == null) startingVersion = "1.0";
            if (startingVersion.equals(endingVersion)) {
                return reader;
            } else {
                String newXML = convertToVersion(reader.getXML(), plugin,
                                                 startingVersion, endingVersion);
                
                // When no translation path exists, the source reader is returned unchanged.
                return newXML != null ? XmlApi.getInstance().read(newXML) : reader;
            }
        }
        return null;
    }
    
    /**
     * This method will convert the given XML to the desired plugin
     * version using the translations indicated using the provided Plugin.
     * @param startingXML the XML string matching the starting version
     * @param plugin the Plugin containing all available translations for it
     * @param startingVersion the starting version of the document being translated
     * @param endingVersion the desired version for the document at the end of the translation
     * @return the XML string if the translation occurred successfully; if it was
     * not able to convert the document, null is returned
     */
    public static String convertToVersion(String startingXML, Plugin plugin,
                                          String startingVersion,
                                          String endingVersion)
        throws IOException
    {
        // Equal versions return the XML unchanged without scanning for translations.
        if (!startingVersion.equals(endingVersion)) {
            Map<String, Map<String, File>> tTable = buildTranslationTable(plugin);
            List<File> translationList = findTranslationPath(startingVersion,
                                                             endingVersion,
                                                             tTable);
            if (translationList == null) return null;
            
            // Translations are applied in path order, and each output is the input of the next
            // step.
            for (File translation : translationList) {
                String transformation = FileSystemUtils.readText(
                        RealFileSystem.getInstance().getEntry(new FileLocation(translation)));
                startingXML = XMLUtils.transform(startingXML, transformation);
            }
        }
        return startingXML;
    }
    
    /**
     * Create a translation table of from version to to version mapping to XSLTs
     *
     * Creates a Map of a Map with strings from-version, to-version ending at an
     * XSLT file in the plugin's resources folder. The files are named
     * translate_[from-version]_to_[to-version].xsl, e.g.
     *
     * from-version : 1.0
     *    to-version : 1.4 -> translate_1.0_to_1.4.xsl
     *
     * @param plugin the plugin to use to find the resources dir.
     *
     * @return the entire navigation hierarchy
     */
    private static Map<String, Map<String, File>> buildTranslationTable(Plugin plugin) {
        Map<String, Map<String, File>> tTable = new HashMap<String, Map<String, File>>();

        // listFiles returns null when the resources folder is missing or is not a directory. That
        // leaves the table empty.
        final File[] translations = new File(plugin.getFolder(), "resources").listFiles();
        if (translations != null) {
           for (File translationFile : translations) {
               // Only worry about files with name like this
               // translate_version_to_version.xsl
               if (translationFile.getName().startsWith("translate_") &&
                   translationFile.getName().endsWith(".xsl") &&
                   !translationFile.isDirectory()) {
                   // Example: in "translate_1.0_to_1.4.xsl" the first "_to_" is at 13 and ".xsl"
                   // is at 20. That gives editVersion = substring(10, 13) = "1.0" and finalVersion
                   // = substring(17, 20) = "1.4".
                   int editVersionIndex = translationFile.getName().indexOf("_to_");
                   int finalVersionIndex = translationFile.getName().indexOf(".xsl");
                   // Other file names are ignored for the purpose of
                   // translation.
                   if (editVersionIndex > -1 && finalVersionIndex > editVersionIndex) {
                       String editVersion = translationFile.getName().substring("translate_".length(),
                                                                                editVersionIndex);
                       String finalVersion = translationFile.getName().substring(editVersionIndex + "_to_".length(),
                                                                                 finalVersionIndex);
                       //The translation table
                       Map<String, File> targets = tTable.get(editVersion);
                       if (targets == null) {
                           targets = new HashMap<String, File>();
                           tTable.put(editVersion, targets);
                       }
                       // If two files give the same version pair, the one listed later wins.
                       // listFiles order is unspecified.
                       targets.put(finalVersion, translationFile);
                   }
               }
            }
        }
        return tTable;
    }

    /**
     * Search through all available navigations and order a list of steps making
     * translations between a chain of versions, from one endpoint to another.
     *
     * @param tTable A navigation hierarchy with all available translations.
     * @param from The starting place of this access
     * @param to The goal, the terminus
     * @return the path of steps to go from one to another, or null if there is none
     */
    private static List<File> findTranslationPath(String from, String to,
                                          Map<String, Map<String, File>> tTable) {
        // Equal versions give an empty path, meaning no translations.
        final List<File> in = new ArrayList<File>(0);
        if (from.equals(to)) {
            return in;
        }
        // Find all translations leading out of the 'from' version
        Map<String, File> exitsFrom = tTable.get(from);
        if(exitsFrom == null) {
            return null;
        }
        File file = exitsFrom.get(to);
        // The destination is found. Use that resource.
        if(file != null) {
            // A direct translation is a one-step path, so it is returned without searching.
            return Arrays.asList(file);
        }
        // Search recursively through all the paths
        List<List<File>> traversals = new ArrayList<List<File>>();
        for(String step : exitsFrom.keySet()) {
            // Make a copy of the search path, stripping off any where they lead back
            Map<String, Map<String, File>> translation = new HashMap<String, Map<String, File>>(tTable);
            translation.remove(from);
            List<File> traversal = findTranslationPath(step, to, translation);
            if (traversal != null) {
                List<File> chainOfCommand = new ArrayList<File>();
                chainOfCommand.add(exitsFrom.get(step));
                chainOfCommand.addAll(traversal);
                traversals.add(chainOfCommand);
            }
        }
        // Choose the shortest option
        Collections.sort(traversals, new Comparator<List<File>>() {
            @Override
            public int compare(List<File> o1, List<File> o2) {
                // Sizes are never negative, so the subtraction cannot overflow.
                return o1.size() - o2.size();
            }
        });
        return traversals.isEmpty() ? null : traversals.get(0);
    }
}

/*
 * Builds targets by reading the XML plugin descriptions in each directory of a static list of
 * plugin roots through PluginManager.readXmlPlugin; that list starts empty, so defineTargets
 * returns an empty list until a root is set.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.impl.plugin.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An internal class for backward compatibility.
 */
public final class LegacyTargetFactory implements TargetFactory {

    private static List<File> sPluginRoots = new ArrayList<File>();

    // Unit-test only
    public static void setPluginRootForTesting(File root) {
        // Replaces any earlier root, leaving exactly one.
        sPluginRoots.clear();
        sPluginRoots.add(root);
    }

    public List<Target> defineTargets() {
        final List<Target> targetsList = new ArrayList<Target>();
        if (!sPluginRoots.isEmpty()) {
            for (File pluginRoot : sPluginRoots) {
                targetsList.addAll(PluginManager.readXmlPlugin(pluginRoot));
            }
        }

        return targetsList;
    }
}

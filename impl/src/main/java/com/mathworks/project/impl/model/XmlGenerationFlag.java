/*
 * Flags an XmlGenerationContext holds and tests with hasFlag; withFlags and withoutFlags derive
 * altered copies.
 */
package com.mathworks.project.impl.model;

public enum XmlGenerationFlag {
    USE_FILE_ALIASES,
    EXCLUDE_PREFS,
    EXCLUDE_BUILD_DELIVERABLES,
    EXCLUDE_CHECKSUMS,
    EXCLUDE_PACKAGE_PREFS,
    EXCLUDE_COMMAND_LINE_ADAPTERS,
    EXCLUDE_PATH,
    EXCLUDE_FILESET_PACKAGE
}

/*
 * Value object pairing a file with an optional flag; two references are equal only when the file
 * (null allowed) and the flag both match, and the hash uses the same fields.
 */
package com.mathworks.project.impl.model;

import java.io.File;

/**
 * A file produced by a dynamic file subset, such as a build deliverable, and whether it may be
 * missing.
 */
public final class DynamicFileReference {
    private final File fFile;
    private final boolean fOptional;

    public DynamicFileReference(final File file, final boolean optional) {
        fFile = file;
        fOptional = optional;
    }

    public File getFile() {
        return fFile;
    }

    public boolean isOptional() {
        return fOptional;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DynamicFileReference)) {
            return false;
        }
        final DynamicFileReference other = (DynamicFileReference) obj;
        return fOptional == other.fOptional && (fFile == null ? other.fFile == null : fFile.equals(other.fFile));
    }

    @Override
    public int hashCode() {
        // Example: a file whose hash is 10 gives 21 when optional and 20 when not.
        return (fFile == null ? 0 : fFile.hashCode()) * 2 + (fOptional ? 1 : 0);
    }

    @Override
    public String toString() {
        return String.valueOf(fFile);
    }
}

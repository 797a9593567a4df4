package com.mathworks.project.impl.model;

import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * How a file of a file set goes into a package: the file itself (DIRECT), or a reference to the
 * place where the file stays. The two reference modes are platform counterparts: a symbolic link
 * where the platform has them, and an Internet shortcut file on Windows. Plugins and project files
 * name a mode in lower case with '-' for '_'.
 */
public enum FileReferenceMode {
    DIRECT,
    LINK,
    SHORTCUT;

    public boolean isSupportedOnCurrentPlatform() {
        switch (this) {
            case LINK:
                return !PlatformInfo.isWindows();
            case SHORTCUT:
                return PlatformInfo.isWindows();
            default:
                return true;
        }
    }

    /**
     * This mode when the list holds it. Otherwise a reference mode is replaced by the first
     * reference mode of the list, and any mode falls back to the first mode of the list, or to
     * DIRECT when the list is empty.
     */
    public FileReferenceMode getNearestPlatformCounterpart(final List<FileReferenceMode> modes) {
        if (modes.contains(this)) {
            return this;
        }
        if (this != DIRECT) {
            for (final FileReferenceMode mode : modes) {
                if (mode != DIRECT) {
                    return mode;
                }
            }
        }
        return modes.isEmpty() ? DIRECT : modes.get(0);
    }

    /**
     * Writes the reference to the file into the folder and returns it. DIRECT writes nothing and
     * returns the file itself.
     */
    public File generateReference(final File file, final File folder) throws IOException {
        final File reference = new File(folder, getReferenceFileName(file));
        switch (this) {
            case LINK:
                Files.createSymbolicLink(reference.toPath(), file.getAbsoluteFile().toPath());
                return reference;
            case SHORTCUT:
                FileUtils.writeStringToFile(reference, "[InternetShortcut]\r\nURL=" + file.getAbsoluteFile().toURI() + "\r\n", "UTF-8");
                return reference;
            default:
                return file;
        }
    }

    /**
     * Whether a package made with this mode still finds the file at this location on another
     * machine. The file itself always travels with the package; a reference needs an absolute
     * location, and on Windows a network (UNC) one.
     */
    public boolean isLocationPortable(final File location) {
        if (this == DIRECT) {
            return true;
        }
        if (location == null || !location.isAbsolute()) {
            return false;
        }
        return this != SHORTCUT || location.getPath().startsWith("\\\\");
    }

    /**
     * The text of this mode's choice for the named file at its current location.
     */
    public String getOptionText(final String fileName, final File currentLocation) {
        return MessageFormat.format(getResource("option"), fileName,
                currentLocation == null ? "" : currentLocation.getAbsolutePath());
    }

    public String getShortLabel() {
        return getResource("short");
    }

    /**
     * The label of the file in a file set view.
     */
    public String getFileLabel(final File file) {
        return this == DIRECT ? file.getName() : MessageFormat.format(getResource("label"), file.getName());
    }

    /**
     * The name of the reference that generateReference writes for the file.
     */
    public String getReferenceFileName(final File file) {
        return this == SHORTCUT ? file.getName() + ".url" : file.getName();
    }

    private String getResource(final String suffix) {
        return BuiltInResources.getString("referencemode." + name().toLowerCase(Locale.ENGLISH) + "." + suffix);
    }
}

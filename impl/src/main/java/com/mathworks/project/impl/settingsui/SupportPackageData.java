package com.mathworks.project.impl.settingsui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * One suggested support package, read from and written back to one entry of a string-list param.
 * The entry holds fields separated by '|': name, display name, product, "true" or "false" for
 * enabled, then one field per third-party dependency, e.g.
 * "webcam|USB Webcams|Camera Tools|true|libusb (LGPL)".
 */
public final class SupportPackageData {

    private static final String SEPARATOR = "|";

    private final String fName;
    private final String fDisplayName;
    private final String fProduct;
    private final List<String> fThirdParty;
    private boolean fEnabled;

    public SupportPackageData(final String serialized) throws DataFormatException {
        final String[] fields = serialized.split("\\" + SEPARATOR, -1);
        if (fields.length < 4 || fields[0].length() == 0
                || !(fields[3].equals("true") || fields[3].equals("false"))) {
            throw new DataFormatException("Not a support package entry: " + serialized);
        }
        fName = fields[0];
        fDisplayName = fields[1];
        fProduct = fields[2];
        fEnabled = Boolean.parseBoolean(fields[3]);
        fThirdParty = new ArrayList<String>(Arrays.asList(fields).subList(4, fields.length));
    }

    public String getName() {
        return fName;
    }

    public String getDisplayName() {
        return fDisplayName;
    }

    public String getProduct() {
        return fProduct;
    }

    public boolean getEnabled() {
        return fEnabled;
    }

    public void setEnabled(final boolean enabled) {
        fEnabled = enabled;
    }

    public boolean hasThirdPartyDependencies() {
        return !fThirdParty.isEmpty();
    }

    public int getThirdPartyCount() {
        return fThirdParty.size();
    }

    /**
     * One line per third-party dependency.
     */
    public String getThirdPartyInfoSummary() {
        final StringBuilder summary = new StringBuilder();
        for (final String thirdParty : fThirdParty) {
            if (summary.length() > 0) {
                summary.append('\n');
            }
            summary.append(thirdParty);
        }
        return summary.toString();
    }

    /**
     * The block added to the install notes: the display name, then each dependency on its own
     * indented line. It ends with a line break so blocks of several packages can be joined.
     */
    public String getThirdPartyInfo() {
        final StringBuilder info = new StringBuilder(fDisplayName).append(":\n");
        for (final String thirdParty : fThirdParty) {
            info.append("    ").append(thirdParty).append('\n');
        }
        return info.toString();
    }

    /**
     * The serialized form read by the constructor, with the current enabled state.
     */
    @Override
    public String toString() {
        final StringBuilder serialized = new StringBuilder(fName).append(SEPARATOR).append(fDisplayName)
                .append(SEPARATOR).append(fProduct).append(SEPARATOR).append(fEnabled);
        for (final String thirdParty : fThirdParty) {
            serialized.append(SEPARATOR).append(thirdParty);
        }
        return serialized.toString();
    }
}

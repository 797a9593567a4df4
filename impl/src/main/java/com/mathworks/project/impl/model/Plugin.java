/*
 * Holds a plugin's folder, key, name, version, save version and XML text in final fields set once
 * by the constructor, which the getters only read.
 */
package com.mathworks.project.impl.model;

import java.io.File;

public final class Plugin
{
    private final File fFolder;
    private final String fKey;
    private final String fName;
    private final String fXml;
    private final String fVersion;
    private final String fSaveVersion;

    /**
     * The asserts require every argument except folder to be non-null, and they run only when
     * assertions are enabled; folder itself may be null.
     */
    public Plugin(File folder, String key, String name, String version, String saveVersion, String xml)
    {
        assert key  != null;
        assert name != null;
        assert xml  != null;
        assert version != null;
        assert saveVersion != null;
        fFolder = folder;
        fKey    = key;
        fName   = name;
        fXml    = xml;
        fVersion = version;
        fSaveVersion = saveVersion;
    }

    public String getKey()
    {
        return fKey;
    }

    public File getFolder()
    {
        return fFolder;
    }

    public String getName()
    {
        return fName;
    }

    public String getVersion()
    {
        return fVersion;
    }

    public String getSaveVersion()
    {
        return fSaveVersion;
    }

    /**
     * PrefsWatcher scans this text for the preference names a target uses.
     */
    public String getXml()
    {
        return fXml;
    }
}

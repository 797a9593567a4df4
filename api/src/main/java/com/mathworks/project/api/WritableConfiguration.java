/*
 * Extends the readable configuration with typed setters that store a value under a string key, and
 * narrows getFileSet so it returns a writable file set.
 */
package com.mathworks.project.api;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface WritableConfiguration extends ReadableConfiguration {
    @Override
    WritableFileSet getFileSet(String key);

    void setParamAsDecimal(String key, BigDecimal value);

    void setParamAsFile(String key, File value);

    void setParamAsFileList(String key, List<File> value);

    void setParamAsInt(String key, int value);

    void setParamAsBoolean(String key, boolean value);

    void setParamAsString(String key, String value);

    void setParamAsStringList(String key, List<String> value);

    /**
     * Unlike the other setters, this one declares IOException, so callers must handle or propagate
     * it.
     */
    void setParamAsXml(String key, XmlReader value) throws IOException;

    void setParamAsWarnings(String key, Map<String, WarningState> value);
}

package com.mathworks.project.api;

/**
 * The kinds of configuration parameters; the names match those of the implementation's param types.
 */
public enum ParamType {
    BOOLEAN,
    INT,
    DECIMAL,
    STRING,
    WATERMARK_STRING,
    STRING_LIST,
    ENUM,
    FILE,
    FILE_LIST,
    DIR,
    OUT_DIR,
    DIR_LIST,
    WARNINGS,
    VERSION,
    CUSTOM
}

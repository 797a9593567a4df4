/*
 * Callback interface for code that receives a collection of files handed to it.
 */
package com.mathworks.project.impl;

import java.io.File;
import java.util.Collection;

public interface FileConsumer
{
    void consumeFiles(Collection<File> files);
}

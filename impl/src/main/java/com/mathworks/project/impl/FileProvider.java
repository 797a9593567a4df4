/*
 * Contract for an object that keeps registered FileConsumer objects and passes file collections on
 * to them.
 */
package com.mathworks.project.impl;

import java.io.File;
import java.util.Collection;

public interface FileProvider
{
    void addFileConsumer(FileConsumer fc);
    void provideFilesToConsumers(Collection<File> files);
}

/*
 * Generates, in a fresh temporary folder, a reference file for each file of every target fileset
 * whose reference mode is not DIRECT. Lookups return the generated reference or fall back to the
 * file itself, and dispose deletes the folder.
 */
package com.mathworks.project.impl.model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class GeneratedReferenceSet {
    private final File fFolder;
    private final Map<String, Map<File, File>> fReferenceFiles = new HashMap<String, Map<File, File>>();
    
    public GeneratedReferenceSet(final Configuration configuration) throws IOException {
        // createTempFile gives a unique name; deleting that file and recreating it as a directory
        // reuses the name for a folder.
        fFolder = File.createTempFile("deploytool_generated_references", "");
        fFolder.delete();
        fFolder.mkdirs();
        for (final FileSetDefinition fileSetDef : configuration.getTarget().getFileSets()) {
            final Map<File, File> referenceFiles = new HashMap<File, File>();
            fReferenceFiles.put(fileSetDef.getKey(), referenceFiles);
            
            final FileSetInstance fileSet = configuration.getFileSet(fileSetDef.getKey());
            for (final File file : fileSet.getFiles()) {
                if (!referenceFiles.containsKey(file)) {
                    final FileReferenceMode referenceMode = fileSet.getReferenceMode(file);
                    if (referenceMode != FileReferenceMode.DIRECT) {
                        referenceFiles.put(file, referenceMode.generateReference(file, fFolder));
                    }
                }
            }
        }
    }
    
    public File getReferenceFile(final FileSetInstance fileSet, final File file) {
        return getReferenceFile(fileSet.getDefinition(), file);
    }
    
    public File getReferenceFile(final FileSetDefinition fileSet, final File file) {
        final Map<File, File> referenceFiles = fReferenceFiles.get(fileSet.getKey());
        // Filesets unknown when this set was built return the file unchanged.
        if (referenceFiles == null) {
            return file;
        } 
        final File reference = referenceFiles.get(file);
        return reference == null ? file : reference;
    }
    
    public void dispose() throws IOException {
        // forceDelete removes the folder together with every generated reference in it.
        FileUtils.forceDelete(fFolder);
    }
}

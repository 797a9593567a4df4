/*
 * Reports an error for each checked file set whose file count breaks its definition's minimum or
 * maximum, or that names a file which does not exist. validate picks the file sets of the
 * configuration's target that match this instance's mode and are not excluded from checksums.
 * getErrorMessage then returns at most one message per set, from the first rule that fails.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates that referenced files exists.
 */
final class BasicValidator implements ConfigurationValidator
{
    /**
     * True checks only file sets whose key starts with PACKAGE_FILE_SET_KEY; false checks only the
     * others.
     */
    private final boolean fForPackaging;

    /**
     * Creates an instance.
     *
     * @param forPackaging Whether this validator is for settings used during packaging (as opposed to checksum files
     * extraction).
     */
    BasicValidator(final boolean forPackaging)
    {
        fForPackaging = forPackaging;
    }

    @Override
    public List<ValidationMessage> validate(final ReadableConfiguration configuration)
    {
        final List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
        for (final FileSetDefinition definition : ((Configuration) configuration).getTarget().getFileSets())
        {
            // ^ binds tighter than &&, so this reads (fForPackaging ^ !isPackageSet) && !excluded.
            // Example: fForPackaging false with a non-package key gives false ^ true = true, so
            // the set is checked; the same key with fForPackaging true gives true ^ true = false.
            if (fForPackaging ^ !definition.getKey().startsWith(FileSetDefinition.PACKAGE_FILE_SET_KEY) && !definition.isExcludedFromChecksum())
            {
                final FileSetInstance fileSetInstance = ((Configuration) configuration).getFileSet(definition.getKey());
                final String message = getErrorMessage((Configuration) configuration, fileSetInstance);
                if (message != null)
                {
                    messages.add(new ValidationMessage(Severity.ERROR, message));
                }
            }
        }
        return messages;
    }

    private static String getErrorMessage(final Configuration configuration, final FileSetInstance fileSet)
    {
        final FileSetDefinition definition = fileSet.getDefinition();
        // The checks run in order and the first match wins: a required single file missing, a
        // required set empty, too many files, then files that do not exist. With min 1 and max 1,
        // an empty set gets the single-file message, not the empty-set one.
        if ((definition.getMinCount() == 1) && (definition.getMaxCount() == 1) && (fileSet.getCurrentCount() == 0))
        {
            return MessageFormat.format(BuiltInResources.getString("validation.fileset.single.missing"), definition.getName());
        }
        else if ((definition.getMinCount() > 0) && (fileSet.getCurrentCount() == 0))
        {
            return MessageFormat.format(BuiltInResources.getString("validation.fileset.empty"), definition.getName());
        }
        else if (fileSet.getCurrentCount() > definition.getMaxCount())
        {
            return MessageFormat.format(BuiltInResources.getString("validation.fileset.toomany"), definition.getName());
        }
        else
        {
            // Gather up any deliverables configured to be optional when running in this environment
            final Set<File> ignoreFiles = new HashSet<File>();
            // Only package file sets consult the build deliverables; files that those deliverables
            // mark optional may be absent without an error.
            if (fileSet.getDefinition().getKey().startsWith(FileSetDefinition.PACKAGE_FILE_SET_KEY))
            {
                try
                {
                    // If reading or evaluating the configuration XML throws an IOException, it is
                    // swallowed and no file is treated as optional, so every file must exist.
                    final XmlReader configurationXML = XmlApi.getInstance().read(configuration.getXML());
                    final Collection<DynamicFileReference> deliverables = configuration.getTarget().getBuildDeliverables().evaluate(configuration, configuration.getVariableGraph(), configurationXML);
                    for (final DynamicFileReference deliverable : deliverables)
                    {
                        if (deliverable.isOptional())
                        {
                            ignoreFiles.add(deliverable.getFile());
                        }
                    }
                }
                catch (final IOException e)
                {
                    // Ignore
                }
            }

            for (final File file : fileSet.getFiles())
            {
                // Only the first missing file is reported; the single-file and in-set messages
                // take the set name and the file name in opposite argument order.
                if (!ignoreFiles.contains(file) && !file.exists())
                {
                    if (definition.getMaxCount() == 1)
                    {
                        return MessageFormat.format(BuiltInResources.getString("validation.fileset.nonexistent"), definition.getName(), file.getName());
                    }
                    else
                    {
                        return MessageFormat.format(BuiltInResources.getString("validation.fileset.nonexistent.inset"), file.getName(), definition.getName());
                    }
                }
            }
        }
        // No rule failed, so validate adds nothing for this set.
        return null;
    }
}

/*
 * Swing file chooser filter that accepts an existing file by running its own rule list and
 * directory flag through FileSetDefinition.allow; rules and the flag are set after construction
 * and should be in place before use.
 */
package com.mathworks.project.impl.model;

import com.mathworks.mwswing.FilePatternFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * The filter class for a file set.
 */
public final class FileSetFilter extends FileFilter implements FilePatternFilter {
    private final String fDescription;
    private final List<FileSetRule> fRules;
    /**
     * Defaults to false, so directories are rejected until setAllowDirectories(true) is called.
     */
    private boolean fAllowDirectories;

    public FileSetFilter(final String description) {
        assert description != null;
        fDescription = description;
        fRules = new ArrayList<FileSetRule>();
    }

    public void addRule(final FileSetRule rule) {
        assert rule != null;
        fRules.add(rule);
    }

    public void setAllowDirectories(final boolean allowDirectories) {
        fAllowDirectories = allowDirectories;
    }

    @Override
    public boolean accept(final File file) {
        // Missing paths are rejected before rules run; with no rules added, every regular file is
        // rejected because allow starts from false.
        return file.exists() && FileSetDefinition.allow(file, fRules, fAllowDirectories);
    }

    @Override
    public String getDescription() { return fDescription; }

    /**
     * Rules without an expression are skipped, so three rules with one null expression give two
     * patterns.
     */
    public String[] getPatterns() {
        final List<String> strings = new ArrayList<String>();
        for (final FileSetRule rule : fRules) {
            if (rule.getExpression() != null) {
                strings.add(rule.getExpression());
            }
        }
        return strings.toArray(new String[strings.size()]);
    }
}

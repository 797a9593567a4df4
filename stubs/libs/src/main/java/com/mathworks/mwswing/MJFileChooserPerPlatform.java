/*
 * Stand-in for the maker's library: a modal file chooser driven by FilePatternFilters. It wraps a
 * JFileChooser; each filter shows the folders and the files whose names match one of its wildcard
 * patterns ('*' and '?', case ignored). The first filter added is the one chosen at first. After a
 * dialog closes, getState() tells whether the user approved (JFileChooser.APPROVE_OPTION) or cancelled.
 */
package com.mathworks.mwswing;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class MJFileChooserPerPlatform {

    private final JFileChooser fChooser;
    private final List<FilePatternFilter> fFilters = new ArrayList<FilePatternFilter>();
    private final List<FileFilter> fAdapters = new ArrayList<FileFilter>();
    private int fFilterIndex;
    private int fState = JFileChooser.CANCEL_OPTION;

    public MJFileChooserPerPlatform() {
        fChooser = new JFileChooser();
    }

    public MJFileChooserPerPlatform(File startDir) {
        fChooser = new JFileChooser(startDir);
    }

    public void setDialogTitle(String title) {
        fChooser.setDialogTitle(title);
    }

    public void setCurrentDirectory(File dir) {
        fChooser.setCurrentDirectory(dir);
    }

    public void setSelectedFile(File file) {
        fChooser.setSelectedFile(file);
    }

    public void setMultiSelectionEnabled(boolean enabled) {
        fChooser.setMultiSelectionEnabled(enabled);
    }

    public boolean isMultiSelectionEnabled() {
        return fChooser.isMultiSelectionEnabled();
    }

    /**
     * JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
     */
    public void setFileSelectionMode(int mode) {
        fChooser.setFileSelectionMode(mode);
    }

    public void addChoosableFileFilter(FilePatternFilter filter) {
        final FileFilter adapter = new PatternAdapter(filter);
        fFilters.add(filter);
        fAdapters.add(adapter);
        fChooser.addChoosableFileFilter(adapter);
    }

    /**
     * A copy of the filters added, in the order they were added.
     */
    public List<? extends FilePatternFilter> getChoosableFileFilterList() {
        return new ArrayList<FilePatternFilter>(fFilters);
    }

    /**
     * The filter chosen in the dialog, or null for the accept-all filter.
     */
    public FilePatternFilter getFileFilter() {
        final int index = fAdapters.indexOf(fChooser.getFileFilter());
        return index < 0 ? null : fFilters.get(index);
    }

    /**
     * Chooses the index-th filter added.
     */
    public void setFileFilterIndex(int index) {
        fFilterIndex = index;
    }

    public void setAcceptAllFileFilterUsed(boolean used) {
        fChooser.setAcceptAllFileFilterUsed(used);
    }

    public boolean isAcceptAllFileFilterUsed() {
        return fChooser.isAcceptAllFileFilterUsed();
    }

    public void showOpenDialog(Component parent) {
        chooseFilter();
        setState(fChooser.showOpenDialog(parent));
    }

    public void showSaveDialog(Component parent) {
        chooseFilter();
        setState(fChooser.showSaveDialog(parent));
    }

    /**
     * JFileChooser.APPROVE_OPTION or CANCEL_OPTION (also before any dialog was shown).
     */
    public int getState() {
        return fState;
    }

    public File getSelectedFile() {
        return fChooser.getSelectedFile();
    }

    /**
     * The files chosen; with a name typed rather than picked, that one file.
     */
    public File[] getSelectedFiles() {
        final File[] files = fChooser.getSelectedFiles();
        if (files.length == 0 && fChooser.getSelectedFile() != null) {
            return new File[] {fChooser.getSelectedFile()};
        }
        return files;
    }

    private void chooseFilter() {
        if (fFilterIndex >= 0 && fFilterIndex < fAdapters.size()) {
            fChooser.setFileFilter(fAdapters.get(fFilterIndex));
        }
    }

    private void setState(int state) {
        fState = state == JFileChooser.APPROVE_OPTION ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }

    private static final class PatternAdapter extends FileFilter {

        private final FilePatternFilter fFilter;
        private final List<Pattern> fPatterns = new ArrayList<Pattern>();

        PatternAdapter(FilePatternFilter filter) {
            fFilter = filter;
            for (String pattern : filter.getPatterns()) {
                fPatterns.add(toRegex(pattern));
            }
        }

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            for (Pattern pattern : fPatterns) {
                if (pattern.matcher(file.getName()).matches()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return fFilter.getDescription();
        }

        private static Pattern toRegex(String wildcard) {
            final StringBuilder regex = new StringBuilder();
            final StringBuilder literal = new StringBuilder();
            for (char c : wildcard.toCharArray()) {
                if (c == '*' || c == '?') {
                    if (literal.length() > 0) {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '*' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        }
    }
}

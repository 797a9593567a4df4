/*
 * Wraps a platform file chooser behind an abstract API. create always returns the private
 * PlatformChooser, which sets up the title, start folder, multi-selection, optional directory
 * selection and the given filters in its constructor. The open and save dialogs return null on
 * cancel. A static flag shared by all choosers keeps a second open dialog from being shown while
 * one is showing.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJFileChooserPerPlatform;
import com.mathworks.project.impl.model.FileSetFilter;

import java.awt.Component;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public abstract class FileChooser {

    /**
     * True while no open dialog is showing; showOpenDialog clears it for the dialog's duration and
     * sets it again afterwards.
     */
    private static boolean sFileShowChooser = true;

    public abstract File[]     showOpenDialog();
    public abstract File       showSaveDialog();
    
    public abstract void          setMultiSelectionEnabled(boolean multiSelect);
    public abstract void          setAcceptAllFileFilterUsed(boolean enable);
    public abstract boolean       acceptsAllFiles();
    public abstract List<FileFilter> getFilters();

    public static FileChooser create(Component parent,
                                     String title,
                                     File currentDirectory,
                                     boolean directoriesSelectable,
                                     List<FileSetFilter> filters) {
        return new PlatformChooser(parent, title, currentDirectory, filters, directoriesSelectable);
    }

    
    private static class PlatformChooser extends FileChooser {

        private final MJFileChooserPerPlatform fChooser;
        private final Component                fParent;

        PlatformChooser(Component parent,
                        String title,
                        File currentDirectory,
                        List<FileSetFilter> filters,
                        boolean directoriesSelectable) {
            super();
            fParent = parent;
            fChooser = new MJFileChooserPerPlatform();
            fChooser.setDialogTitle(title);
            if (currentDirectory != null) {
                fChooser.setCurrentDirectory(currentDirectory);
            }
            // Multi-selection starts enabled; setMultiSelectionEnabled can turn it off before a
            // dialog is shown.
            fChooser.setMultiSelectionEnabled(true);
            if (directoriesSelectable) {
                fChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }
            // A null filter list just leaves the chooser's default filters.
            if (filters != null) {
                for (FileSetFilter filter : filters) {
                    fChooser.addChoosableFileFilter(filter);
                }
            }
        }
        
        public File [] showOpenDialog() {
            File[] files;
            // If another open dialog already cleared the flag, this returns null without showing
            // anything; callers get the same null as on cancel.
            if (!testSetMainFile(false)) {
                return null;
            }
            
            fChooser.showOpenDialog(fParent);
            // In multi-selection mode the result is the selected array, or null on cancel. In
            // single mode it is always a one-element array whose element is null on cancel, so
            // cancelling gives {null} rather than null.
            if (fChooser.isMultiSelectionEnabled()) {
                files = (fChooser.getState() == JFileChooser.APPROVE_OPTION )
                          ? fChooser.getSelectedFiles() : null;
            } else {
                files = new File [] {
                    (fChooser.getState() == JFileChooser.APPROVE_OPTION )
                    ? fChooser.getSelectedFile() : null };
            }
            // Restores the flag so the next open dialog can be shown.
            testSetMainFile(true);
            return files;
        }
        
        private synchronized boolean testSetMainFile(boolean showChooser) {
            final boolean oldValue = sFileShowChooser;
            sFileShowChooser = showChooser;
            return oldValue;
        }

        public File showSaveDialog() {
            fChooser.showSaveDialog(fParent);
            return (fChooser.getState() == JFileChooser.APPROVE_OPTION )
                    ? fChooser.getSelectedFile() : null;
        }

        public void setMultiSelectionEnabled(boolean multiSelect) {
            fChooser.setMultiSelectionEnabled(multiSelect);
        }

        public void setAcceptAllFileFilterUsed(boolean enable) {
            fChooser.setAcceptAllFileFilterUsed(enable);
        }

        public boolean acceptsAllFiles() {
            return fChooser.isAcceptAllFileFilterUsed();
        }

        /**
         * The filters are copied into a new list, so callers can change the result without
         * altering the chooser's own filter list.
         */
        public List<FileFilter> getFilters() {
            // The choosable file filter list is actually a List<FileFilter>
            @SuppressWarnings("unchecked")
            final List<FileFilter> choosable = (List<FileFilter>) (List) fChooser.getChoosableFileFilterList();

            final List<FileFilter> filters = new LinkedList<FileFilter>();
            for (final FileFilter filter : choosable) {
                filters.add(filter);
            }
            return filters;
        }
    }
}

/*
 * Renders the rows of a file-set tree or table. It supplies one tree adapter and one table
 * adapter, and both send each cell through customize. For a File cell, customize picks the label,
 * icon and tooltip from the set's reference mode, and for an entity it uses the entity's name and
 * icon. It then picks colors from the selection state and from whether the editor group has focus.
 * File existence checks are cached until flushExistenceCache is called, so a file created or
 * deleted after it was first drawn keeps its old icon until then.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.DialogIcon;
import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.ExplicitColorAndFontProvider;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;
import com.mathworks.mwswing.ColorUtils;
import com.mathworks.mwswing.IconUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileReferenceMode;
import com.mathworks.project.impl.model.FileSetInstance;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class FileSetCellRenderer {
    private final FileSetEditorGroup fGroup;
    private final FileSetInstance fSet;
    private final JComponent fTree;

    private final TableAdapter fTableAdapter;
    private final TreeAdapter fTreeAdapter;

    /**
     * Maps each direct-reference file to the result of its first File.exists call. Access is
     * synchronized on the map itself.
     */
    private final Map<File, Boolean> fExistenceCache;


    FileSetCellRenderer(final FileSetEditorGroup aEditors, final FileSetInstance aSet, final JComponent aTree) {
        this(aEditors, aSet, aTree, false);
    }

    /**
     * With aCellPanel set, a subclass shows each rendered component inside a panel from
     * createCellPanel, which then paints the cell background in place of the component.
     */
    FileSetCellRenderer(final FileSetEditorGroup aEditors, final FileSetInstance aSet, final JComponent aTree, final boolean aCellPanel) {
        fSet = aSet;
        fGroup = aEditors;
        fTree = aTree;

        fTableAdapter = new TableAdapter();
        fTreeAdapter = new TreeAdapter();

        fExistenceCache = new HashMap<File, Boolean>();

        if (aCellPanel) {
            fTableAdapter.setOpaque(false);
            fTreeAdapter.setOpaque(false);
        }
    }

    TreeCellRenderer getTreeAdapter() {
        return fTreeAdapter;
    }

    TableCellRenderer getTableAdapter() {
        return fTableAdapter;
    }

    /**
     * Shared rendering step for both adapters; aComponent is the value returned and aWrapper is
     * the same object seen through the setter interface. The tooltip is reset first because the
     * renderer is reused, so a File row's path would otherwise stay on a later entity row.
     * EntityControls cells return their own component at once and get no colors or font from here.
     */
    protected Component customize(final Object aObject, final boolean aSelected, final boolean aHasFocus, final Component aComponent, final ComponentWrapper aWrapper) {
        aWrapper.setToolTipText(null);
        if (aObject instanceof File) {
            final File file = (File) aObject;
            final FileReferenceMode referenceMode = fSet.getReferenceMode(file);

            final String fileLabel = referenceMode.getFileLabel(file);
            final String referenceFileName = referenceMode.getReferenceFileName(file);

            aWrapper.setText(fileLabel);

            // When the reference name differs from the file's own name, the icon is looked up for
            // a file with that name in the same parent folder, so the icon follows the referenced
            // name's type.
            File iconFile = file;
            if (!referenceFileName.equals(file.getName())) {
                iconFile = new File (file.getParentFile(), referenceFileName);
            }
            final Icon icon = UiFileSystemUtils.getIconEvenIfNonExistent(RealFileSystem.getInstance(), new FileLocation(iconFile), ExplorerExtensionRegistry.getInstance());
            
            //Only direct references are checked for existence
            if ((referenceMode == FileReferenceMode.DIRECT) && !exists(file)) {
                // A missing file in the set keyed "fileset.package" keeps its normal icon, but
                // ghosted. In every other set it is shown as a document icon with a small error
                // badge.
                if (fSet.getDefinition().getKey().equals("fileset.package")) {
                    aWrapper.setIcon(IconUtils.createGhostedIcon(icon));
                } else {
                    aWrapper.setIcon(IconUtils.createBadgedIcon(FileTypeIcon.DOCUMENT.getIcon(), DialogIcon.ERROR_10x10.getIcon(), 8, 8, 7, 7));
                }
            } else {
                aWrapper.setIcon(icon);
            }

            aWrapper.setToolTipText(file.getAbsolutePath());
        } else if (aObject instanceof EntityInstance) {
            final EntityInstance entity = (EntityInstance) aObject;
            aWrapper.setText(entity.getName());
            aWrapper.setIcon(entity.getDefinition().getIcon());
        } else if (aObject instanceof EntityControls) {
            return ((EntityControls) aObject).getComponent();
        }

        // A selected cell gets the focused selection colors while the group has focus and the
        // unfocused ones otherwise. For a tree that has lost focus, the first block sets colors
        // that the second block then overwrites.
        if (aSelected) {
            if (aWrapper instanceof TreeAdapter || fGroup.hasFocus()) {
                aWrapper.setBackgroundSelectionColor(ColorUtils.getSelectionBackgroundColor());
                aWrapper.setTextSelectionColor(ColorUtils.getSelectionForegroundColor());
            }

            if (!fGroup.hasFocus()) {
                aWrapper.setBackgroundSelectionColor(ColorUtils.getUnfocusedSelectionBackgroundColor(fTree));
                aWrapper.setTextSelectionColor(ColorUtils.getUnfocusedSelectionForegroundColor(fTree));
            }

            // Use plain copies of the colors rather than UIResource instances
            aWrapper.setBackground(createNonResourceColor(aWrapper.getBackgroundSelectionColor()));
            aWrapper.setForeground(createNonResourceColor(aWrapper.getTextSelectionColor()));
        } else {
            final Color nonSelectionBackground = createNonResourceColor(fTree.getBackground());
            final Color nonSelectionForeground = createNonResourceColor(fTree.getForeground());

            aWrapper.setBackgroundNonSelectionColor(nonSelectionBackground);
            aWrapper.setTextNonSelectionColor(nonSelectionForeground);
            aWrapper.setBackground(nonSelectionBackground);
            aWrapper.setForeground(nonSelectionForeground);
        }

        // Font follows the owning component, so a font change there reaches every cell.
        aWrapper.setFont(fTree.getFont());

        return aComponent;
    }

    /**
     * A one-row panel holding the rendered component in column 1; column 3 is free for a marker
     * such as createWarning. The panel takes the component's current background.
     */
    protected MJPanel createCellPanel(final Component aComponent) {
        // Column 2 is a 3dlu gap and column 4 grows to absorb spare width, so the component and
        // the marker stay at their preferred widths on the left. The background is copied once
        // here, so call this after customize has set the component's colors.
        final MJPanel panel = new MJPanel(new FormLayout("d, 3dlu, d, fill:d:grow", "fill:d"));
        panel.setBackground(aComponent.getBackground());
        panel.add(aComponent, new CellConstraints().xy(1, 1));
        return panel;
    }

    protected MJLabel createWarning() {
        return new MJLabel(ResourceUtils.WARNING_ICON);
    }

    void flushExistenceCache() {
        synchronized(fExistenceCache) {
            fExistenceCache.clear();
        }
    }

    /**
     * Returns the cached answer when there is one; otherwise it calls File.exists once and stores
     * the result. A file deleted later still reads as present until the cache is flushed.
     */
    private boolean exists(final File aFile) {
        synchronized(fExistenceCache) {
            Boolean exists = fExistenceCache.get(aFile);
            if (exists == null) {
                exists = aFile.exists();
                fExistenceCache.put(aFile, exists);
            }

            return exists;
        }
    }


    /**
     * Copies only red, green and blue, so alpha becomes opaque: a ColorUIResource of (10, 20, 30)
     * becomes a plain Color of (10, 20, 30). A null input gives null.
     */
    private static Color createNonResourceColor(final Color aColor) {
        return aColor == null ? null : new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
    }

    /**
     * DefaultTreeCellRenderer already provides the selection and non-selection color methods that
     * ComponentWrapper requires, so this adapter needs only the render call.
     */
    private class TreeAdapter extends DefaultTreeCellRenderer implements ComponentWrapper {
        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            return customize(value, sel, hasFocus, this, this);
        }
    }


    /**
     * Unlike the tree adapter, this one routes the selection and non-selection colors to the
     * JTable itself. Setting a non-selection color therefore changes the whole table's background
     * and foreground.
     */
    private class TableAdapter extends DefaultTableCellRenderer implements ComponentWrapper {
        
        private JTable iTable;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The table must be stored before customize runs, because the color methods below read
            // and write through it. Calling them before any cell has been rendered would hit a
            // null table.
            iTable = table;
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return customize(value, isSelected, hasFocus, this, this);
        }

        public void setBackgroundSelectionColor(Color color) {
            iTable.setSelectionBackground(color);
        }
        public void setTextSelectionColor(Color color) {
            iTable.setSelectionForeground(color);
        }

        public void setBackgroundNonSelectionColor(Color color) {
            iTable.setBackground(color);
        }

        public void setTextNonSelectionColor(Color color) {
            iTable.setForeground(color);
        }
        public Color getBackgroundSelectionColor() {
            return iTable.getSelectionBackground();
        }

        public Color getTextSelectionColor() {
            return iTable.getSelectionForeground();
        }
    }

    /**
     * Common setter and getter surface that customize drives on either adapter. The JLabel-based
     * renderers satisfy the plain setters, and each adapter supplies the selection-color pairs.
     */
    interface ComponentWrapper extends ExplicitColorAndFontProvider {
        void setText(String text);
        void setToolTipText(String text);
        void setIcon(Icon icon);
        void setFont(Font font);
        void setForeground(Color color);
        void setBackground(Color color);

        void setBackgroundSelectionColor(Color color);
        void setTextSelectionColor(Color color);
        void setBackgroundNonSelectionColor(Color color);
        void setTextNonSelectionColor(Color color);

        Color getBackgroundSelectionColor();
        Color getTextSelectionColor();
    }
}

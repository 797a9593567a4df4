/*
 * Static factories for the hyperlink labels in file-set editors. The links add files or entities
 * at root or entity level, remove the only file of a single-file set, and add or remove special
 * files. The add links open a file chooser, or the simple test chooser when DeployToolTestUtils
 * asks for it, and pass the chosen files to the editor's addAndSelect. Every link goes through the
 * four-argument createLink, which sets the shared styling and names the component after the given
 * id.
 */
package com.mathworks.project.impl.filesetui;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.project.api.CustomFileSetAction;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DeployToolTestUtils;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.desktop.BasicProjectClient;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.SpecialFile;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;

public final class FileSetLinkUtils {

    /**
     * Color passed by the three-argument createLink.
     */
    public static final Color DEFAULT_LINK_COLOR = new Color(0x205287);

    private FileSetLinkUtils() {}

    /**
     * Text starts as "add files", or "add files or folders" when the set allows directories.
     * Two-level hierarchies and sets with a maximum count of 1 replace it with "add <name>". For a
     * two-level hierarchy, null is returned when the editor cannot add or remove entities, so
     * callers must handle a missing link.
     */
    static HyperlinkTextLabel createRootLevelAddLink(final FileSetEditor aEditor) {
        final FileSetInstance set = aEditor.getFileSet();
        String linkText = BuiltInResources.getString("link.addfiles");
        if (set.getDefinition().allowsDirectories()) {
            linkText = BuiltInResources.getString("link.addfiles.ordirs");
        }

        if (set.getDefinition().getHierarchyLevels() == 2) {
            if (!aEditor.supportsEntityAddAndRemove()) return null;
            linkText = MessageFormat.format(BuiltInResources.getString("link.add"), capitalizedLinkText(set));
        } else if (set.getDefinition().getMaxCount() == 1) {
            linkText = MessageFormat.format(BuiltInResources.getString("link.add"), capitalizedLinkText(set));
        }

        final String id = "link.add." + aEditor.getFileSet().getDefinition().getKey();

        return createLink(linkText, id, new Runnable() {
            public void run() {
                // Two-level sets add a new entity through the current project client, which is
                // cast to BasicProjectClient. All other sets open the file dialog.
                if (set.getDefinition().getHierarchyLevels() == 2) {
                    ((BasicProjectClient) ProjectGUI.getInstance().getCurrentClient()).addNewEntity();
                } else {
                    showRootLevelAddDialog(aEditor);
                }
            }
        });
    }

    /**
     * Lowercases the definition name and then restores "MATLAB": "MATLAB Files" becomes "matlab
     * files" and then "MATLAB files".
     */
    private static String capitalizedLinkText(final FileSetInstance aSet) {
        return aSet.getDefinition().getName().toLowerCase().replace("matlab", "MATLAB");
    }

    static HyperlinkTextLabel createEntityLevelAddLink(final FileSetEditor aEditor, final EntityInstance aEntity) {
        final FileSetInstance set = aEditor.getFileSet();
        // The id uses the entity's position among the children of the first root entity. This
        // needs at least one root entity, and gives an index of -1 when aEntity is not one of
        // those children.
        final int index = set.getChildren(set.getRootEntities().iterator().next()).indexOf(aEntity);

        return createLink(BuiltInResources.getString("link.addfiles"), "link.add.entity." + index, new Runnable() {
            public void run() {
                showEntityLevelAddDialog(aEditor, aEntity);
            }
        });
    }

    /**
     * A null result from either chooser means nothing was chosen, and nothing is added.
     */
    static void showRootLevelAddDialog(final FileSetEditor aEditor) {
        final FileSetInstance set = aEditor.getFileSet();

        if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
            final File[] files = DeployToolTestUtils.showSimpleFileChooser();

            if (files != null) {
                aEditor.addAndSelect(files, true);
            }
        } else {
            final FileChooser chooser = createFileChooser(aEditor.getComponent(), set.getDefinition());
            final File[] files = chooser.showOpenDialog();

            if (files != null) {
                aEditor.addAndSelect(files, true);
            }
        }
    }

    static void showEntityLevelAddDialog(final FileSetEditor aEditor, final EntityInstance aEntity) {
        final FileSetInstance set = aEditor.getFileSet();

        if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
            final File[] files = DeployToolTestUtils.showSimpleFileChooser();
            if (files != null) {
                aEditor.addAndSelect(aEntity, files, true);
            }
        } else {
            final FileChooser chooser = createFileChooser(aEditor.getComponent(), set.getDefinition());
            final File[] files = chooser.showOpenDialog();

            if (files != null) {
                aEditor.addAndSelect(aEntity, files, true);
            }
        }
    }

    /**
     * The chooser opens in MATLAB's current folder, takes the dialog title from resources, and
     * uses the set definition's directory setting and file filters.
     */
    static FileChooser createFileChooser(final Component aComponent, final FileSetDefinition aDefinition) {
        return FileChooser.create(aComponent, BuiltInResources.getString("dialog.title.addfiles"), new File(MatlabPath.getCWD()), aDefinition.allowsDirectories(), aDefinition.getFilters());
    }

    /**
     * Only for sets holding at most one file. The action removes whichever file is first in the
     * set, which is its only file.
     */
    static HyperlinkTextLabel createRootLevelRemoveLink(final FileSetEditor aEditor) {
        final FileSetInstance set = aEditor.getFileSet();
        assert(set.getDefinition().getMaxCount() == 1);
        final String linkText = MessageFormat.format(BuiltInResources.getString("link.remove"), capitalizedLinkText(set));

        final String id = "link.remove." + aEditor.getFileSet().getDefinition().getKey();

        return createLink(linkText, id, new Runnable() {
            public void run() {
                assert(set.getCurrentCount() == 1);
                set.remove(Arrays.asList(set.getFiles().iterator().next()));
            }
        });
    }

    /**
     * The link opens the reference option dialog for the special file, and its tooltip shows the
     * file's description.
     */
    static HyperlinkTextLabel createSpecialFileAddLink(final FileSetEditor aEditor, final SpecialFile aFile, final Configuration aConfig) {
        final String linkText =  MessageFormat.format(BuiltInResources.getString("link.add"), aFile.getName());
        final String id = "link.add." + aFile.getKey();

        final HyperlinkTextLabel label = createLink(linkText, id, new Runnable() {
            public void run() {
                ReferenceOptionDialog.show(aFile, aConfig, aEditor, aFile.getLocationPreferencePanelName());
            }
        });
        label.getComponent().setToolTipText(aFile.getDescription());
        return label;
    }

    /**
     * Removes the given location from the editor's file set, not from disk.
     */
    static HyperlinkTextLabel createSpecialFileRemoveLink(final FileSetEditor aEditor, final SpecialFile aFile, final File aLocation) {
        final String linkText = MessageFormat.format(BuiltInResources.getString("link.remove"), aFile.getName());
        final String id = "link.remove." + aFile.getKey();

        return createLink(linkText, id, new Runnable() {
            public void run() {
                aEditor.getFileSet().remove(Arrays.asList(aLocation));
            }
        });
    }

    public static HyperlinkTextLabel createLink(final String aText, final String aName, final Runnable aRunnable) {
        return createLink(aText, aName, DEFAULT_LINK_COLOR, aRunnable);
    }

    public static HyperlinkTextLabel createLink(final String aText, final String aName, final Color aColor, final Runnable aRunnable) {
        // The anchor's href is empty and the handler ignores the link string; a click runs
        // aRunnable. The inner component is named aName plus ".innerComponent", and the outer
        // component is named aName below.
        final HyperlinkTextLabel label = new HyperlinkTextLabel(
                "<a href=\"\">" + aText + "</a>",
                new HyperlinkTextLabel.HyperlinkHandler() {
                    public void processHyperlink(final String aLink) {
                        aRunnable.run();
                    }
                },
                false,
                aName + ".innerComponent",
                aText
        ) {
            public Color getHyperlinkColor() {
                return aColor;
            }
        };

        if (!PlatformInfo.isMacintosh()) {
            label.setFont(FontUtils.getSystemUIFont());
        } else {
            label.setFont(FontUtils.getSystemUIFont());
        }

        // These style rules draw body and anchor text in black with no underline.
        label.addRule("body", "color", "black");
        label.addRule("a", "text-decoration", "none");
        label.addRule("a", "color", "black");
        label.getComponent().setBackground(FileSetEditor.BACKGROUND);
        // An empty border of 8 pixels on the right spaces the link from whatever follows it in a
        // row.
        label.getComponent().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        label.getComponent().setName(aName);

        return label;
    }

    /**
     * Wraps a custom action so that a click runs it against aConfig. The component name comes from
     * the action's getQeName.
     */
    public static HyperlinkTextLabel createLink(final CustomFileSetAction aAction, final Configuration aConfig) {
        final Runnable runnable = new Runnable() {
            public void run() {
                aAction.run(aConfig);
            }
        };

        return createLink(aAction.getLabel(), aAction.getQeName(), runnable);
    }
}

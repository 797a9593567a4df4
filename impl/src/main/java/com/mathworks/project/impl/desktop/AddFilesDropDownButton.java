/*
 * Provides a toolstrip drop-down button that, when opened, lists the current project's target file
 * sets except "fileset.package". Choosing one shows a file chooser, and any files picked are added
 * and selected in that file set's editor. Each item name is the file-set key with the
 * "action.add." prefix, which is stripped again on selection to find the file set. When no project
 * is open, the popup callback is never invoked.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DeployToolTestUtils;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Project;
import com.mathworks.toolstrip.components.PopupListener;
import com.mathworks.toolstrip.components.TSDropDownButton;
import com.mathworks.toolstrip.components.popups.ListActionEvent;
import com.mathworks.toolstrip.components.popups.ListActionListener;
import com.mathworks.toolstrip.components.popups.ListItem;
import com.mathworks.toolstrip.components.popups.ListStyle;
import com.mathworks.toolstrip.components.popups.PopupList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public final class AddFilesDropDownButton {

    private final TSDropDownButton fButton;
    private final ProjectClient fClient;

    /**
     * Prefix added to each file-set key to form a list item name and stripped in listItemSelected.
     */
    private static final String ACTION_KEY_PREFIX = "action.add.";

    public AddFilesDropDownButton(final ProjectClient client) {
        fClient = client;
        fButton = new TSDropDownButton(BuiltInResources.getString("toolstrip.addFiles"), BuiltInResources.getIcon("document_add.png"));
        // The list is rebuilt each time the popup opens, so it reflects the project that is
        // current at that moment.
        fButton.setPopupListener(new PopupListener() {

            public void onPopupEvent(final JComponent component, final PopupCallback callback) {
                final Project project = fClient.getProject();

                if (project != null) {
                    final List<ListItem> items = new ArrayList<ListItem>();

                    for (FileSetDefinition def : project.getConfiguration().getTarget().getFileSets()) {
                        // The package file set is never offered as a target for adding files.
                        if (!def.getKey().equals("fileset.package")) {
                            items.add(ListItem.newItem(ACTION_KEY_PREFIX + def.getKey(), def.getSingleFileName()));
                        }
                    }

                    final PopupList list = new PopupList(items.toArray(new ListItem[items.size()]));
                    list.addListActionListener(new ListActionListener() {
                        public void listItemSelected(final ListActionEvent event) {
                            // Recovers the key from the item name, for example
                            // "action.add.fileset.main" becomes "fileset.main".
                            final String attr = event.getListItem().getName().substring(ACTION_KEY_PREFIX.length());
                            final FileSetInstance instance = project.getConfiguration().getFileSet(attr);
                            // A test mode swaps in a simple chooser; both branches add files the
                            // same way.
                            if (DeployToolTestUtils.isUsingSimpleFileDialogs()) {
                                final File[] files = DeployToolTestUtils.showSimpleFileChooser();
                                if (files != null) {
                                    fClient.getFileSetEditor(attr).addAndSelect(files, false);
                                }
                            } else {
                                // Opens at MATLAB's current folder, and the file set's definition
                                // controls whether directories are allowed and which filters
                                // apply.
                                final File[] files = FileChooser.create(fClient.getComponent(), BuiltInResources.getString("dialog.title.addfiles"), new File(MatlabPath.getCWD()),
                                        instance.getDefinition().allowsDirectories(), instance.getDefinition().getFilters()).showOpenDialog();
                                // A null result adds nothing.
                                if (files != null) {
                                    fClient.getFileSetEditor(attr).addAndSelect(files, false);
                                }
                            }
                        }
                    });
                    list.setListStyle(ListStyle.TEXT_ONLY);
                    // The list is shown as text only, with no icons.
                    callback.show(list);
                }
            }
        });

    }

    public JComponent getComponent() {
        return fButton;
    }

}

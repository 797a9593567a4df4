/*
 * Toolstrip drop-down button for opening projects. Each time the popup is requested, it builds a
 * fresh list: a browse entry first, then up to ten recent projects shown by absolute path. Picking
 * the browse entry shows the open dialog; picking a project opens the path stored in the item's
 * name. Because the list is rebuilt on every popup, it always shows the current recent-project
 * list.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.ProjectManager;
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

public final class OpenDropDownButton
{
    private final TSDropDownButton fButton;
    /**
     * This prefix plus a project's absolute path forms each recent item's name, and the prefix is
     * stripped again on selection to recover the path.
     */
    private static final String OPEN_ACTION_PREFIX = "action.open.";

    public OpenDropDownButton()
    {
        fButton = new TSDropDownButton("Open Project", BuiltInResources.getIcon("toolstrip_open.png"));
        fButton.setPopupListener(new PopupListener()
        {
            public void onPopupEvent(JComponent component, PopupListener.PopupCallback popupCallback)
            {
                List<ListItem> items = new ArrayList<ListItem>();
                items.add(ListItem.newItem("button.browse", BuiltInResources.getString("button.browse"), BuiltInResources.getIcon("toolstrip_open.png")));
                for (File project : ProjectManager.getRecentProjects(10))
                {
                    String name = project.getAbsolutePath();
                    // For /work/a.prj the item name is "action.open./work/a.prj", and the path
                    // itself is used as both display strings.
                    items.add(ListItem.newItem(OPEN_ACTION_PREFIX + name,
                                               name,
                                               name,
                                               UiFileSystemUtils.getIconEvenIfNonExistent(RealFileSystem.getInstance(),
                                                                                          new FileLocation(project),
                                                                                          ExplorerExtensionRegistry.getInstance())));
                }

                PopupList popupList = new PopupList(items.toArray(new ListItem[items.size()]));
                popupList.addListActionListener(new ListActionListener()
                {
                    public void listItemSelected(ListActionEvent e)
                    {
                        // The browse entry is found by its fixed name; no recent item can match
                        // it, because every recent item name starts with the prefix.
                        if (e.getListItem().getName().equals("button.browse"))
                        {
                            NewOrOpenDialog.invoke(true);
                        }
                        else
                        {
                            // Removes the 12-character prefix "action.open.", leaving the absolute
                            // path.
                            String projectPath = e.getListItem().getName().substring(OPEN_ACTION_PREFIX.length());
                            ProjectGUI.getInstance().open(projectPath);
                        }
                    }
                });
                popupList.setListStyle(ListStyle.ICON_TEXT);
                popupCallback.show(popupList);
            }
        });
    }

    public JComponent getComponent()
    {
        return fButton;
    }
}

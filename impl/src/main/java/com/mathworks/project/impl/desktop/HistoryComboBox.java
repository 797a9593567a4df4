/*
 * Builds a combo box that lists recent project files followed by a final browse entry; picking a
 * file opens that project, and picking the browse entry shows a project chooser and then reselects
 * the current project. The shared flag fSuppressHistoryOpen marks selection changes made by code:
 * each path that rebuilds the items or sets the selection raises it first, so the item listener
 * ignores those changes. A recent-project list listener rebuilds the items and reselects the
 * current project whenever that list changes. The renderer cache is flushed each time the popup
 * opens and through flushRendererCache.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DocumentCellRenderer;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plaf.LightweightComboBoxUI;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.util.ParameterRunnable;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class HistoryComboBox
{
    /**
     * Supplies the parent component for the browse dialog.
     */
    private final ProjectClient fClient;
    private final JComboBox fHistory;
    private final DocumentCellRenderer fHistoryRenderer;
    /**
     * While true, the item listener ignores selection changes. It is cleared at the end of an
     * event-thread task or by a queued task, and after a File is opened it stays set until
     * reselectCurrentProject or populateHistoryBox runs again.
     */
    private boolean fSuppressHistoryOpen;
    /**
     * Up to ten recent projects are listed, and the browse entry comes after them, so the box
     * holds at most eleven items.
     */
    private static final int HISTORY_BOX_LIMIT = 10;

	public HistoryComboBox(ProjectClient client)
    {
		fClient = client;
        // The maximum height is pinned to the preferred height so the box stretches only
        // horizontally, and the minimum width is 0 so it can shrink freely.
        fHistory = new JComboBox()
        {
            public Dimension getMaximumSize()
            {
                return new Dimension((int) super.getMaximumSize().getWidth(), (int) getPreferredSize().getHeight());
            }
            public Dimension getMinimumSize()
            {
                return new Dimension(0, (int) super.getMinimumSize().getHeight());
            }
        };
        fHistoryRenderer = new DocumentCellRenderer(BuiltInResources.getString("history.noselection.empty"),
                                                    BuiltInResources.getString("history.noselection.nonempty")) {
			// The box counts as wide only when it is over 400 pixels: a width of 401 gives true,
			// and 400 gives false.
			public boolean isWide()
			{
				return fHistory.getWidth() > 400;
			}
		};

        fHistory.setName("combobox.history");
        fHistory.setUI(new LightweightComboBoxUI());
        fHistory.setRenderer(fHistoryRenderer);
        fHistory.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                // Cached rendering is dropped just before the list is shown.
                fHistoryRenderer.flushCache();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            }

            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });

        fHistory.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                // A selection change fires a DESELECTED and then a SELECTED event, and both see
                // the new item. The first event raises the flag, so the second is ignored. A null
                // selection, as after clearing the items, is also ignored.
                if (!fSuppressHistoryOpen && fHistory.getSelectedItem() != null)
                {
                    fSuppressHistoryOpen = true;

                    // The String item is the browse entry, the only non-File item that
                    // populateHistoryBox adds.
                    if (fHistory.getSelectedItem() instanceof String)
                    {
                        NewOrOpenDialog.browseForProject(fClient.getComponent(), new ParameterRunnable<File>()
                        {
                            public void run(File file)
                            {
                                ProjectGUI.getInstance().open(file);
                            }
                        });

                        // The queued task moves the box off the browse entry back to the current
                        // project, then clears the flag.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                reselectCurrentProject();
                                fSuppressHistoryOpen = false;
                            }
                        });
                    }
                    else
                    {
                        fSuppressHistoryOpen = true;

                        // The File is captured now, because the selection may change before the
                        // queued task runs.
                        final File file = (File) fHistory.getSelectedItem();

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                ProjectGUI.getInstance().open(file);
                            }
                        });
                    }
                }
            }
        });

        // Each change to the recent list rebuilds the items first, and reselection follows so that
        // it searches the new items.
        ProjectManager.addRecentProjectListListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                populateHistoryBox();
                reselectCurrentProject();
            }
        });

        populateHistoryBox();
        // The box is disabled when PluginManager reports no targets.
        fHistory.setEnabled(!PluginManager.getTargets().isEmpty());
    }

	public JComponent getComponent()
    {
        return fHistory;
    }

	public void setSelectedItem(File file)
    {
        // A selection made by code, so it opens nothing.
        final boolean suppress = fSuppressHistoryOpen;
        // The earlier flag value is restored afterwards, so a call made while suppression is
        // active does not clear it too early.
        fSuppressHistoryOpen = true;
        fHistory.setSelectedItem(file);
        fSuppressHistoryOpen = suppress;
    }

	public void reselectCurrentProject()
    {
        // The flag is raised on the calling thread right away and cleared at the end of the
        // event-thread task.
        fSuppressHistoryOpen = true;

        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                Project currentProject = ProjectGUI.getInstance().getCurrentProject();
                if (currentProject != null)
                {
                    // Linear scan for the current project's file; the browse String is skipped. If
                    // nothing matches, the selection is left as it was.
                    for (int i = 0; i < fHistory.getItemCount(); i++)
                    {
                        if (fHistory.getItemAt(i) instanceof File && fHistory.getItemAt(i).equals(currentProject.getFile()))
                        {
                            fHistory.setSelectedIndex(i);
                            break;
                        }
                    }
                }
                else
                {
                    fHistory.setSelectedItem(null);
                }

                fSuppressHistoryOpen = false;
            }
        });
    }

    private void populateHistoryBox()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                // Adding to an empty box selects its first entry and fires item events, so the
                // flag must already be raised here.
                fSuppressHistoryOpen = true;
                fHistory.removeAllItems();
                for (File file : ProjectManager.getRecentProjects(HISTORY_BOX_LIMIT))
                {
                    fHistory.addItem(file);
                }
                fHistory.addItem(BuiltInResources.getString("button.browse"));

                // Clearing is queued, so the flag stays raised until the current event has
                // finished.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fSuppressHistoryOpen = false;
                    }
                });
            }
        });
    }

    public void flushRendererCache()
    {
        fHistoryRenderer.flushCache();
        // Revalidate and repaint so the size and drawing are recomputed from the emptied cache.
        fHistory.revalidate();
        fHistory.repaint();
    }
}

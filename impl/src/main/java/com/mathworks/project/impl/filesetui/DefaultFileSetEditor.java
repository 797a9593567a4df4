/*
 * Displays and edits the files of a UIFileset as a wrapping, sorted Swing list inside a panel. The
 * editable form adds a "+" button, a right-click Delete menu and a Delete key binding. The file
 * set is the source of truth: adds and deletes go through addUserInput or removeUserInput, and
 * syncUIWithModel then rebuilds the list model from getFiles(). The editor registers itself as the
 * set's change listener, so each change event triggers that same rebuild. SortedFileModel keeps
 * folders before files, and refreshAll resizes the list after every change.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.FilesetChangedEvent;
import com.mathworks.project.impl.plugin.DepfunAction;
import com.mathworks.util.NativeJava;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class DefaultFileSetEditor implements ProjectComponent, UIFilesetChangeListener
{
    /**
     * Outer panel returned by getComponent; it holds the list panel and, in the editable form, the
     * add button.
     */
    private MJPanel fFileSetPanel;
    private MJList fUserFilesList;
    private MJPanel fFilesListPanel;
    /**
     * Current list model; removeDepfunFileList may replace it, and then also installs the new one
     * on fUserFilesList so both refer to the same object.
     */
    private SortedFileModel fModel;
    private UIFileset fFileSet;
    private MJScrollPane fListScroller;
    private java.util.List<FileSetFilter> fFilters = null;
    private MJPopupMenu fPopupMenu;
    private final static String DELETE = "Delete";
    /**
     * Files last passed to setDepfunFileList; the same Set object is kept, so the clear() in
     * removeDepfunFileList also empties the caller's set.
     */
    private Set<File> fDepfunFileList = null;
    private Configuration fConfiguration;
    private DepfunAction fDepfunAction;



    public DefaultFileSetEditor(UIFileset fileSet, FileSetFilter fileSetFilter, Configuration configuration, DepfunAction depfunAction)
    {
        // The four-argument form always builds the editable variant with the add button, Delete
        // menu and Delete key.
        this(fileSet, fileSetFilter, configuration, depfunAction, true);
    }



    /**
     * addDeleteButton chooses between an editable and a read-only editor: it controls the "+"
     * button, popup menu, key binding, the list panel's span and whether the renderer shows
     * selection.
     */
    public DefaultFileSetEditor(UIFileset fileSet, FileSetFilter fileSetFilter, Configuration configuration, DepfunAction depfunAction, final boolean addDeleteButton)
    {
        // Created before initializeComponents because the layout code there adds this panel to
        // fFileSetPanel.
        fFilesListPanel = new MJPanel();
        fFileSet = fileSet;
        fFileSet.addUIFilesetChangeListener(this);

        fConfiguration = configuration;
        fDepfunAction = depfunAction;

        fFilters = new ArrayList<FileSetFilter>();
        fFilters.add(fileSetFilter);

        initializeComponents(addDeleteButton);

        // Relies on fUserFilesList having been created inside initializeComponents; the list is
        // named after the file set definition's key.
        fUserFilesList.setName(fFileSet.getDefinition().getKey().toString());

    }



    /**
     * Defines the editor's layout and behavior with the GUI
     */
    private void initializeComponents(final boolean addDeleteButton)
    {
        // All widget creation happens inside this task so that it runs on the Swing event thread.
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                fFileSetPanel = new MJPanel();

                // Create an empty list for the editor:
                fModel = new SortedFileModel();
                fUserFilesList = new MJList(fModel);
                fUserFilesList.setCellRenderer(new NewTableCellRenderer(addDeleteButton));


                // The master panel that contains all of the panels in this UI.
                FormLayout layout = new FormLayout("fill:p:grow, center:pref:none",
                                                   "fill:p:grow, center:pref:none");
                fFileSetPanel.setLayout(layout);
                final CellConstraints cc = new CellConstraints();
                // Used as both the column and the row span. A value of 1 leaves column 2, row 2
                // free for the add button; 2 lets the list panel fill the whole 2x2 grid when
                // there is no button.
                final int rowSpan = addDeleteButton ? 1 : 2;

                // Add panel to the FS panel
                fFileSetPanel.add(fFilesListPanel, cc.xywh(1,1,rowSpan,rowSpan));

                fFileSetPanel.setOpaque(true);
                fFileSetPanel.setBackground(ResourceUtils.FILESET_BACKGROUND);


                if (addDeleteButton)
                {
                    // create the "+" button with a custom UI delegate.
                    final MJButton addFileButton = new MJButton(BuiltInResources.getScaledIcon("plus.png"))
                    {
                        @Override
                        public String getUIClassID()
                        {
                            // Returning this ID makes Swing look up the button's UI delegate under
                            // the "Project.FormatButtonUI" key instead of the standard button key.
                            return "Project.FormatButtonUI";
                        }
                    };

                    // create popup menu with a delete item
                    fPopupMenu = new MJPopupMenu();
                    // Both this menu item and the Delete key binding below end in
                    // deleteSelectedFiles.
                    MJMenuItem item = new MJMenuItem(DELETE);
                    item.setMnemonic(KeyEvent.VK_D);
                    item.getAccessibleContext().setAccessibleDescription(DELETE);
                    item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(final ActionEvent e)
                        {
                            deleteSelectedFiles();
                        }
                    });
                    fPopupMenu.add(item);




                    // add the "+" button.
                    addFileButton.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            // The chooser starts in the process's current directory and is given
                            // the file set definition's filters.
                            final File matlabRoot = new File(NativeJava.getCurrentDirectory());
                            final FileChooser fileChooser =
                                FileChooser.create(fFileSetPanel,
                                                   BuiltInResources.getString("dialog.title.addfiles"),
                                                   matlabRoot,
                                                   true,
                                                   fFileSet.getDefinition().getFilters());

                            final File[] files = fileChooser.showOpenDialog();

                            Set<File> allDroppedFiles = new HashSet<File>();

                            // A null result leaves the file set untouched; otherwise the chosen
                            // files go through setData, which adds them and rebuilds the list.
                            if (files != null)
                            {
                                Collections.addAll(allDroppedFiles, files);
                                setData(allDroppedFiles);
                            }
                        }
                    });
                    // Placed at column 2, row 2, diagonally below and right of the list panel.
                    fFileSetPanel.add(addFileButton, cc.xy(2, 2));
                    fUserFilesList.addMouseListener(new MouseAdapter()
                    {
                        @Override
                        public void mouseClicked(final MouseEvent e)
                        {
                            // The menu appears only on a right click with a valid selection whose
                            // first selected file is not a build deliverable. Later selected
                            // entries are checked again in deleteSelectedFiles, since some of them
                            // may still be deliverables.
                            if (SwingUtilities.isRightMouseButton(e))
                            {
                                if (fUserFilesList.getSelectedIndex() >= 0 && fUserFilesList.getSelectedIndex()<fModel.getSize())
                                {
                                    File selectedFile = (File) fUserFilesList.getSelectedValuesList().get(0);
                                    if (selectedFile != null && !fFileSet.isBuildDeliverable(selectedFile) )
                                    {
                                        fPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                                    }
                                }
                            }
                        }
                    });

                    final KeyStroke delete = KeyStroke.getKeyStroke("DELETE");

                    // Registered in the list's default input map, so the Delete key acts only
                    // while the list has focus.
                    fUserFilesList.getInputMap().put(delete, "deletefile");

                    fUserFilesList.getActionMap().put("deletefile", new AbstractAction()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent ae)
                        {
                            deleteSelectedFiles();
                        }
                    });

                    // Name the add button after the file set key.
                    addFileButton.setName(fFileSet.getDefinition().getKey() + ".addfile");
                }
                // Both scroll bars are disabled; the list grows instead, sized by the visible row
                // count that refreshAll sets.
                fListScroller = new MJScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                                                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                fListScroller.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
                fListScroller.setOpaque(true);
                fListScroller.setBackground(ResourceUtils.FILESET_BACKGROUND);

                // List Panel
                fFilesListPanel.setLayout(new FormLayout("left:pref:grow", "top:pref:grow"));
                fUserFilesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                // With VERTICAL_WRAP, entries fill a column top to bottom and then wrap into the
                // next column, so the row count from refreshAll fixes the column height.
                fUserFilesList.setLayoutOrientation(JList.VERTICAL_WRAP);
                fListScroller.getViewport().add(fUserFilesList);
                CellConstraints listPanelConstraints = new CellConstraints();
                fFilesListPanel.add(fListScroller, listPanelConstraints.xy(1, 1));
                fFilesListPanel.setOpaque(true);
                fFilesListPanel.setBackground(ResourceUtils.FILESET_BACKGROUND);

                fUserFilesList.setOpaque(true);
                fUserFilesList.setBackground(ResourceUtils.FILESET_BACKGROUND);


                // Ensure that the data will appear and have the proper size.
                refreshAll();
            }

        });
    }



    /**
     * Removes the selected entries that are not build deliverables from both the file set and the
     * list model, then tidies the selection. For example, selecting a.m, b.m and a deliverable
     * c.exe removes only a.m and b.m.
     */
    private void deleteSelectedFiles()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing happens without a selection, or when the selection points past the
                // model's end.
                if (fUserFilesList.getSelectedIndex() != -1 && fUserFilesList.getSelectedIndex()<fUserFilesList.getModel().getSize() )
                {
                    try
                    {
                        List<File> data = fUserFilesList.getSelectedValuesList();
                        List<File> filesToRemove = new ArrayList<File>();

                        // Build deliverables are kept; only the other selected files are removed.
                        for (File file : data)
                        {
                            if (!fFileSet.isBuildDeliverable(file))
                            {
                                filesToRemove.add(file);
                            }
                        }

                        // The file set is updated first; the model entries are then removed one by
                        // one, and each removal calls refreshAll.
                        removeFromFileSet(filesToRemove);

                        for (File file : filesToRemove )
                        {
                            // The selected values are the FileByName objects held by the model, so
                            // they match its TreeSets directly.
                            fModel.removeElement(file);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException a_ex)
                    {
                        // Do nothing.
                        return;
                    }

                    // If the lowest selected index now lies past the end, the last entry is
                    // selected instead: index 4 in a list shrunk to 3 entries moves to index 2.
                    if (fUserFilesList.getSelectedIndex() >= fUserFilesList.getModel().getSize())
                    {
                        // keep the selection within the list by selecting the last item
                        final int selectedIndex = fUserFilesList.getModel().getSize() - 1;
                        fUserFilesList.setSelectedIndex(selectedIndex);
                    }

                    // When several entries remain selected, the selection collapses to the lowest
                    // selected index alone.
                    if (fUserFilesList.getSelectedIndices().length > 1)
                    {

                        fUserFilesList.getSelectionModel().setSelectionInterval(fUserFilesList.getSelectedIndex(), fUserFilesList.getSelectedIndex());
                    }

                    refreshAll();
                }
            }
        });
    }



    /**
     * @see com.mathworks.project.api.ProjectComponent#dispose()
     */
    @Override
    public void dispose()
    {
        // Nothing to do here.
    }



    /**
     * @see com.mathworks.project.api.ProjectComponent#getComponent()
     */
    @Override
    public MJPanel getComponent()
    {
        return fFileSetPanel;
    }



    public void setEnabled(boolean enabled)
    {
        fFileSetPanel.setEnabled(enabled);
    }




    /**
     * A non-empty set is added to the file set through setData; an empty one is only stored.
     */
    public void setDepfunFileList(Set<File> depfunFileList)
    {
        fDepfunFileList = depfunFileList;
        if (!depfunFileList.isEmpty())
        {
            setData(fDepfunFileList);
        }
    }



    /**
     * Removes the stored dependency files from the list model only; fFileSet is not changed here.
     * Does nothing if setDepfunFileList was never called.
     */
    public void removeDepfunFileList()
    {
        if (fDepfunFileList != null)
        {
            MJUtilities.runOnEventDispatchThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // remove depfun files from the list model
                    for (File f : fDepfunFileList)
                    {
                        // The lookup uses a FileByName built from the absolute path, which matches
                        // how SortedFileModel stores its entries.
                        fModel.removeElement(new FileByName(f.getAbsolutePath()));

                    }
                    // When the model ends up empty, it is replaced by a fresh SortedFileModel that
                    // is installed on the list.
                    if (fModel.isEmpty())
                    {
                        fModel.clear();
                        fModel = new SortedFileModel();
                        fUserFilesList.setModel(fModel);
                    }
                    fDepfunFileList.clear();

                    // ensure that the data will appear and have the proper size
                    refreshAll();
                }
            });
        }
    }



    /**
     * Runs addUserInput before syncUIWithModel, so the rebuilt list shows the new files together
     * with whatever the set already held.
     */
    public void setData(final Set<File> data)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Add the files, then revalidate and repaint...
                fFileSet.addUserInput(data);
                syncUIWithModel();
            }
        });
    }
    public void refresh()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Resync the list with the file set, then revalidate and repaint...
                syncUIWithModel();
            }
        });
    }


    /**
     * Rebuilds the whole list from fFileSet.getFiles(), then restores the selection by index.
     */
    private void syncUIWithModel()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            // This initializer runs when the Runnable is created, on the calling thread, so it
            // captures the selection before run empties the model.
            int selectedIndex = fUserFilesList.getSelectedIndex();

            @Override
            public void run()
            {
                fModel.removeAllElements();

                for ( File file : fFileSet.getFiles() )
                {
                    // Skips a file whose path string is exactly ".exe" and any file named
                    // "for_testing". Duplicates collapse regardless, because the model's TreeSets
                    // treat entries with equal name and path as one.
                    if ( !fModel.contains(file) &&
                        !file.toString().equals(".exe") &&
                        !file.getName().equals("for_testing"))
                    {
                        fModel.addElement(file);
                    }
                }
                refreshAll();

                resetSelection(selectedIndex);
            }
        });
    }



    /**
     * Clamps the old index to the model: index 5 with 3 entries selects 2, while index 1 stays 1.
     */
    private void resetSelection(int selectedIndex)
    {
        fUserFilesList.setSelectedIndex(selectedIndex < fUserFilesList.getModel().getSize() ? selectedIndex : fUserFilesList.getModel().getSize() - 1);
    }



    /**
     * @see com.mathworks.project.impl.filesetui.UIFilesetChangeListener#updateUIWithCurrentData(com.mathworks.project.impl.model.FilesetChangedEvent)
     */
    public void updateUIWithCurrentData(final FilesetChangedEvent fileSetDataChanged)
    {
        syncUIWithModel();
    }

    /**
     * Removes the files from the set but leaves the list model to the caller, then refreshes the
     * layout.
     */
    private void removeFromFileSet(final List<File> filesToRemove)
    {
        fFileSet.removeUserInput(filesToRemove);

        // Update the UI.
        refreshAll();
    }

    /**
     * Resizes the list, then revalidates and repaints the panel, scroll pane and list, and the
     * panel's parent if there is one, so that surrounding layouts pick up the new size.
     */
    public void refreshAll()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // One row per five files, rounded up:
                int rowsVisible = fModel.getSize() / 5 + (fModel.getSize() % 5 == 0 ? 0 : 1);
                // For example, 12 entries give 12 / 5 = 2 plus 1 for the remainder, so 3 rows; 10
                // entries give exactly 2, and an empty model gives 0.
                fUserFilesList.setVisibleRowCount( rowsVisible );

                fFileSetPanel.revalidate();
                fFileSetPanel.repaint();
                
                fListScroller.revalidate();
                fListScroller.repaint();

                fUserFilesList.revalidate();
                fUserFilesList.repaint();
                
                if ( fFileSetPanel.getParent() != null )
                {
                    fFileSetPanel.getParent().revalidate();
                    fFileSetPanel.getParent().repaint();
                }
            }
        });
    }

    public void setToolTip(String toolTip)
    {
        fFileSetPanel.setToolTipText(toolTip);
    }


    /**
     * Returns the file set's own files, which may include entries the list hides, such as those
     * skipped in syncUIWithModel.
     */
    public Set<File> getData()
    {
        return fFileSet.getFiles();
    }


    /**
     * Renders each File as its name with an explorer icon inside a padded panel, adding a warning
     * icon for .p files; values that are not Files render as null.
     */
    protected class NewTableCellRenderer extends DefaultListCellRenderer
    {
        /**
         * Icons are computed once per File and then reused; keys compare by File equality, that is
         * by path.
         */
        private final Map<File, Icon> fCache;
        private final boolean fAllowSelection;

        NewTableCellRenderer(boolean isEditable)
        {
            fAllowSelection = isEditable;
            fCache = new HashMap<File, Icon>();
        }
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // When selection is not allowed, the base renderer always draws the cell as unselected
            // and unfocused.
            super.getListCellRendererComponent(list, value, index, fAllowSelection ? isSelected : false, fAllowSelection ? cellHasFocus : false);

            if (value != null && value instanceof File)
            {
                final File valueFile = (File) value;
                String label = valueFile.getName();
                if (isWide())
                    label = valueFile.getAbsolutePath();

                setText(label);
                Icon icon = fCache.get(valueFile);
                if (icon == null)
                {
                    //A nonexistent file without an extension gets the icon of the current directory
                    if ( ( !valueFile.exists() ) && ( !valueFile.getName().contains( "." ) ) )
                    {
                        icon = UiFileSystemUtils.getIconEvenIfNonExistent( RealFileSystem.getInstance(),
                                                                           new FileLocation( System.getProperty( "user.dir" ) ),
                                                                           ExplorerExtensionRegistry.getInstance() );
                    }
                    else
                    {
                        icon = UiFileSystemUtils.getIconEvenIfNonExistent( RealFileSystem.getInstance(),
                                                                           new FileLocation( valueFile ),
                                                                           ExplorerExtensionRegistry.getInstance() );
                    }
                    fCache.put(valueFile, icon);
                }
                setIcon(icon);
                setToolTipText(valueFile.getAbsolutePath());

                // Read-only lists also drop the cell border.
                if (fAllowSelection == false)
                {
                    setBorder(null);
                }

                //test if file is a pcode.  If it is a pcode, add the warning icon next to it.
                if(valueFile.getName().endsWith(".p"))
                {
                    // The label and the warning icon sit side by side in two equal grid columns
                    // before padding, and the tooltip shows the warning text instead of the path.
                    MJPanel mergePanel = new MJPanel();
                    mergePanel.setLayout(new GridLayout(1,2));
                    mergePanel.add(this);
                    mergePanel.setBackground(ResourceUtils.FILESET_BACKGROUND);
                    MJLabel iconPanel = new MJLabel();
                    iconPanel.setIcon(IconEnumerationUtils.getIcon("step_warning"));


                    iconPanel.setToolTipText(BuiltInResources.getString("pfile.warning"));
                    iconPanel.setBackground(ResourceUtils.FILESET_BACKGROUND);
                    iconPanel.setOpaque(true);
                    mergePanel.add(iconPanel);
                    MJPanel paddedPCode = addPadding(mergePanel);
                    paddedPCode.setToolTipText(BuiltInResources.getString("pfile.warning"));
                    return paddedPCode;
                }
                else
                {
                    MJPanel paddedComponent = addPadding(this);
                    paddedComponent.setToolTipText(valueFile.getAbsolutePath());
                    return paddedComponent;
                }
            }
            return null;

        }

        /**
         * Wraps the component in a 2dlu margin around a fixed 70 by 12 dlu cell; the wrapper's
         * toString delegates to the wrapped component.
         */
        private MJPanel addPadding(final Component component)
        {
            final Component inner = component;
            final MJPanel outter = new MJPanel(new FormLayout("2dlu,70dlu,2dlu", "2dlu,12dlu,2dlu"))
            {
                @Override
                public String toString()
                {
                    return inner.toString();
                }
            };
            final CellConstraints cc = new CellConstraints();
            outter.add(component, cc.xy(2, 2));
            outter.setOpaque(false);
            return outter;
        }

        /**
         * Always false here, so cells show only file names; an override returning true would show
         * the absolute path instead.
         */
        public boolean isWide()
        {
            return false;
        }
    }


    /**
     * A list model backed by two TreeSets instead of DefaultListModel's own storage. Folders come
     * first, then files, each kept in FileByName order.
     */
    private class SortedFileModel extends DefaultListModel
    {
        private Set<FileByName>   fFolders = new TreeSet();
        private Set<FileByName>   fFiles   = new TreeSet();

        public SortedFileModel()
        {
            super();
        }
        public void addElement(Object element)
        {
            if (element instanceof File)
            {
                final File file = (File) element;
                // Whether an entry counts as a folder is checked on disk at the moment it is
                // added.
                if (file.isDirectory())
                {
                    fFolders.add( new FileByName(file.getAbsolutePath()) );
                }
                else
                {
                    fFiles.add( new FileByName(file.getAbsolutePath()) );
                }
                int lastItem = fFolders.size()+fFiles.size();
                fireIntervalAdded(this,lastItem,lastItem);
            }
        }

        /**
         * Returns false when the element is in neither set; any successful removal also triggers
         * refreshAll.
         */
        public boolean removeElement(Object element)
        {
            if (fFolders.contains(element))
            {
                fFolders.remove(element);
                refreshAll();
            }
            else if (fFiles.contains(element))
            {
                fFiles.remove(element);
                refreshAll();
            }
            else {
                return false;
            }
            return true;
        }

        public int getSize()
        {
            return fFolders.size()+fFiles.size();
        }

        /**
         * Indices below the folder count address folders; the rest address files. With 2 folders
         * and 3 files, index 3 maps to fFiles.toArray()[1]. Each call copies the set into an
         * array.
         */
        public Object getElementAt(int index)
        {
            Object element;
            if ( index >= fFolders.size() )
            {
                element = fFiles.toArray()[index-fFolders.size()];
            }
            else
            {
                element =  fFolders.toArray()[index];
            }
            return element;
        }
        public void clear()
        {
            removeAllElements();
        }

        public void removeAllElements()
        {
            fFiles.clear();
            fFolders.clear();
            refreshAll();
        }
        public boolean isEmpty()
        {
            return getSize()==0;
        }
        /**
         * Walks the set that holds the element, counting from 0 for folders or from the folder
         * count for files; returns -1 if the element is absent.
         */
        public int indexOf(Object element) {
            Iterator iterator = null;
            int index = 0;
            if (fFolders.contains(element))
            {
                iterator = fFolders.iterator();
            } else if ( fFiles.contains(element) ){
                iterator = fFiles.iterator();
                index = fFolders.size();
            }
            if ( iterator != null )
            {
                while(iterator.hasNext())
                {
                    if ( ((File) iterator.next()).equals(element) ){
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }
    }

    /**
     * A File whose order is by file name rather than by directory, so TreeSets of it list entries
     * alphabetically by name.
     */
    private class FileByName extends File
    {
        public FileByName(String filename) {
            super(filename);
        }
        /**
         * Compares names lowercased with the English locale and breaks ties by the exact absolute
         * path. For example, /y/A.m sorts before /x/b.m, and /a/f.m before /b/f.m. Against a plain
         * File, it falls back to File's own path order.
         */
        public int compareTo(File other) {
            if ( other instanceof FileByName )
            {
                int i = getName().toLowerCase(Locale.ENGLISH)
                        .compareTo(      other.getName().toLowerCase(Locale.ENGLISH));
                if (i==0)
                {
                    i = getAbsolutePath().compareTo(other.getAbsolutePath());
                }
                return i;
            }
            return super.compareTo(other);
        }
    }
}

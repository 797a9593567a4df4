/*
 * Builds and maintains the Swing panel for one file set of a project: a tree of its files and
 * entities, a grey description label shown in the tree's place while the set is empty, and a bar
 * of hyperlink actions below. The constructor registers with the editor group, picks a custom or
 * default tree, and attaches listeners to the file set, the project, the tree model, the tree
 * selection and the text-font preference. Those listeners call updateControls, updateDisplay and
 * restoreSelection, which do their Swing work on the event dispatch thread. Adding files is
 * validated first, then applied, and the new selection is set on a later event cycle. Header text
 * and tooltip changes are published as property changes, and dispose detaches every listener the
 * constructor attached.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.ColorUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.MouseUtils;
import com.mathworks.mwswing.PopupMenuCustomizer;
import com.mathworks.project.api.CustomFileSetAction;
import com.mathworks.project.api.ReadableEntityInstance;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileAndEntityActions;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileReferenceMode;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.SpecialFile;
import com.mathworks.services.FontListener;
import com.mathworks.services.FontPrefs;
import com.mathworks.util.CollectionMap;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * An editor exists from construction, which adds it to its group, until dispose; callers that drop
 * an editor without calling dispose leave its listeners attached to the set, the project and the
 * font preferences.
 */
public class FileSetEditor
{
    private final Project fProject;
    private final MJPanel fComponent;
    /**
     * Shared across editors; the actions in fActions are built from the group, so they act on the
     * group-wide file selection rather than on this tree alone.
     */
    private final FileSetEditorGroup fGroup;
    private final FileSetInstance fSet;
    /**
     * Null when the set's definition names no custom action class.
     */
    private final CustomFileSetAction fCustomFileSetAction;
    private final DescriptionLabel fDescriptionLabel;
    /**
     * Bar of hyperlinks rebuilt from scratch by updateControls; it always sits in the third row of
     * the panel's layout.
     */
    private final LinkBar fControls;
    private final PropertyChangeListener fFileSetListener;
    private final PropertyChangeListener fSpecialFileListener;
    /**
     * LinkedHashMap keeps FileAndEntityActions declaration order, so every popup menu lists its
     * actions in that order; only actions applicable on the current platform are present.
     */
    private final Map<FileAndEntityActions, MJAbstractAction> fActions;
    
    private final FontListener fLinkFontListener;
    /**
     * Links currently on the bar whose fonts follow the text-font preference; cleared and refilled
     * by updateControls.
     */
    private final List<HyperlinkTextLabel> fLinks;
    
    /**
     * Fires HEADER_TEXT_PROPERTY and "header-tooltip" events to listeners registered through
     * addPropertyChangeListener.
     */
    private final PropertyChangeSupport fPropertySupport;
    
    private final FileSetTree fTree;
    private final FileChangeNotifier fFileChangeNotifier;
    private final boolean fShowLinks;
    /**
     * Non-null only while a popup menu is live; the menu's listener resets it when the menu hides
     * or is cancelled, and hasFocus relies on it.
     */
    private MJPopupMenu fPopupMenu;
    
    /**
     * May be null when the link utilities return no add link for this set.
     */
    private HyperlinkTextLabel fAddLink;
    
    /**
     * The RENAME action instance, or null when RENAME is not applicable on this platform; enabled
     * only while exactly one entity is selected.
     */
    private Action fRenameEntityAction;
    
    /**
     * Snapshot of the tree selection taken after each selection change, used by restoreSelection
     * once the file set changes.
     */
    private TreePath[] fLastSelectionPaths;
    private int[] fLastSelectionRows;
    /**
     * Item count seen by the last updateDisplay; starts at -1 so the first call always treats the
     * count as changed and lays out the panel.
     */
    private int fLastCount;
    
    private String fHeaderText;
    private String fHeaderToolTipText;
    
    /**
     * A mid grey adapted to the active color scheme relative to the label foreground.
     */
    public static final Color DESCRIPTION_FOREGROUND = ColorUtils.convertToCurrentColorScheme(new Color(120, 120, 120),
                                                                                              UIManager.getColor("Label.foreground"));

    static final Color BACKGROUND = UIManager.getColor("TextArea.background");
    
    /**
     * Property name for header changes; the tooltip uses the literal "header-tooltip" instead of a
     * constant.
     */
    public static final String HEADER_TEXT_PROPERTY = "header-text";

    /**
     * Shows the link bar and passes true for aEnableListener.
     */
    public FileSetEditor(Project aProject, FileSetInstance aSet, FileSetEditorGroup aGroup)
    {
        this(aProject, aSet, aGroup, true);
    }
    
    /**
     * Delegates with the link bar shown.
     */
    public FileSetEditor(Project aProject, FileSetInstance aSet, FileSetEditorGroup aGroup, boolean aEnableListener)
    {
        this(aProject, aSet, aGroup, aEnableListener, true);
    }
    
    /**
     * Wires the GUI and listeners in order; the closing calls to setHeaderText, updateDisplay,
     * updateControls and updateRenameEntityAction need every field already assigned, so new fields
     * must be set before them.
     */
    public FileSetEditor(final Project aProject, final FileSetInstance aSet, final FileSetEditorGroup aGroup, boolean aEnableListener, final boolean aShowLinks)
    {
        fProject = aProject;
        fSet = aSet;
        fGroup = aGroup;
        fShowLinks = aShowLinks;
        
        fComponent = new MJPanel();
        fComponent.setOpaque(false);
        fComponent.setName(fSet.toString());
        
        fLinks = new ArrayList<HyperlinkTextLabel>();
        fPropertySupport = new PropertyChangeSupport(this);
        
        // Add this editor to the group.
        fGroup.addEditor(this);
        // Sentinel so the first updateDisplay rebuilds the layout.
        fLastCount = -1;
        
        // Set up the basic GUI.
        fComponent.setLayout(new FormLayout("d:grow", "d, 3dlu, p"));
        // A null description becomes an empty string so the label always has text.
        fDescriptionLabel = new DescriptionLabel(fSet.getDefinition().getDescription() == null ? "" : fSet.getDefinition().getDescription());
        fControls = new LinkBar();
        
        // Any change to the file set can add or drop items, so the links are rebuilt and the
        // previous selection is restored as far as it still applies.
        fFileSetListener = new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent aEvent)
            {
                updateControls();
                restoreSelection();
            }
        };
        
        // Keys are collected once; project property events are matched by name against them.
        final Set<String> specialFileKeys = new HashSet<String>();
        
        for(final SpecialFile specialFile : fSet.getDefinition().getSpecialFiles())
        {
            specialFileKeys.add(specialFile.getKey());
        }
        
        // Project events whose name is not one of this set's special-file keys are ignored.
        fSpecialFileListener = new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent aEvent)
            {
                if(specialFileKeys.contains(aEvent.getPropertyName()))
                {
                    updateControls();
                }
            }
        };
        
        // A definition that names a custom data widget class gets the custom tree; all others get
        // the default tree.
        if(fSet.getDefinition().getCustomDataWidgetClassName() != null)
        {
            fTree = new CustomFileSetTree(fGroup, this);
        }
        else
        {
            fTree = new DefaultFileSetTree(fGroup, this);
        }
        
        // Forwards each reported file change straight to the tree through fileChanged.
        fFileChangeNotifier = new FileChangeNotifier(fSet, new ParameterRunnable<File>()
        {
            public void run(final File aFile)
            {
                fileChanged(aFile);
            }
        });
        
        // Install the custom action
        final String customActionClassName = fSet.getDefinition().getCustomFileSetActionClassName();
        
        // The class is loaded by name and built through its public no-argument constructor; any
        // failure, including a class that does not implement CustomFileSetAction, is wrapped in
        // IllegalStateException and aborts construction.
        if(customActionClassName != null)
        {
            try
            {
                fCustomFileSetAction = (CustomFileSetAction)Class.forName(customActionClassName).getConstructor().newInstance();
                // When the custom action's visibility changes for the project configuration, the
                // links are rebuilt so its link appears or disappears.
                fCustomFileSetAction.addVisibilityListener(fProject.getConfiguration(), new ChangeListener()
                {
                    public void stateChanged(final ChangeEvent aEvent)
                    {
                        updateControls();
                    }
                });
            }
            catch(Exception e)
            {
                throw new IllegalStateException("Could not instantiate custom file-set action class: '" + customActionClassName + "'. " +
                                                "Please ensure that it is a public class implementing CustomFileSetAction.", e);
            }
        }
        else
        {
            fCustomFileSetAction = null;
        }
        
        // Both listeners are removed again in dispose.
        fSet.addPropertyChangeListener(fFileSetListener);
        fProject.addPropertyChangeListener(fSpecialFileListener);
        
        fTree.getComponent().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(final MouseEvent aEvent)
            {
                // On Mac the platform popup trigger is used; elsewhere a right-button release
                // opens the menu. Entities selected in this tree take priority over files;
                // otherwise the group-wide file selection decides, and a single explicit file
                // among them switches to the explicit-file menu.
                if(MJUtilities.isMacintoshPopupTrigger(aEvent) || (!PlatformInfo.isMacintosh() && SwingUtilities.isRightMouseButton(aEvent)))
                {
                    if(!getSelectedEntities().isEmpty())
                    {
                        showEntityPopupMenu(aEvent.getX(), aEvent.getY());
                    }
                    else if(!fGroup.getSelectedFiles().isEmpty())
                    {
                        if(fGroup.getSelectedExplicitFiles().isEmpty())
                        {
                            showDynamicFilePopupMenu(aEvent.getX(), aEvent.getY());
                        }
                        else
                        {
                            showExplicitFilePopupMenu(aEvent.getX(), aEvent.getY());
                        }
                    }
                }
                else if(MouseUtils.isDoubleClickEvent(aEvent))
                {
                    // Double-click opens the group's selected files; with no file selected nothing
                    // happens.
                    if(!fGroup.getSelectedFiles().isEmpty())
                    {
                        FileAndEntityActions.OPEN_FILE.run(fGroup);
                    }
                }
                else
                {
                    // A plain click on an EntityControls row is passed on in row-relative
                    // coordinates, e.g. a click at (150, 62) on a row whose bounds start at (20,
                    // 48) reaches doClick as (130, 14).
                    final TreePath path = fTree.getPathForLocation(aEvent.getX(), aEvent.getY());
                    
                    if(path != null && path.getLastPathComponent() instanceof EntityControls)
                    {
                        final Rectangle bounds = fTree.getRowBounds(fTree.getRowForPath(path));
                        final Point relativeClick = new Point((int)(aEvent.getX() - bounds.getX()),
                                                              (int)(aEvent.getY() - bounds.getY()));
                        ((EntityControls)path.getLastPathComponent()).doClick(relativeClick);
                    }
                }
            }
        });
        
        // Recording is deferred with invokeLater, so the stored paths and rows are read after the
        // current selection event has finished.
        fTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(final TreeSelectionEvent aEvent)
            {
                // Record the selection later on the event queue.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fLastSelectionPaths = getSelectionModel().getSelectionPaths();
                        fLastSelectionRows = getSelectionModel().getSelectionRows();
                        updateRenameEntityAction();
                    }
                });
            }
        });
        
        // A tree model change only relayouts the panel when the visible item count changed, but
        // always re-expands the nodes.
        fTree.addModelChangeListener(new ChangeListener()
        {
            public void stateChanged(final ChangeEvent aEvent)
            {
                updateDisplay(false);
            }
        });
        
        fActions = new LinkedHashMap<FileAndEntityActions, MJAbstractAction>();
        fRenameEntityAction = null;
        
        // Only platform-applicable actions are instantiated; the RENAME instance is also kept
        // apart so its enabled state can track the entity selection.
        for(final FileAndEntityActions action : FileAndEntityActions.values())
        {
            if(action.isApplicableOnCurrentPlatform())
            {
                final MJAbstractAction mjAction = action.instantiate(fGroup);
                if(action == FileAndEntityActions.RENAME)
                {
                    fRenameEntityAction = mjAction;
                }
                fActions.put(action, mjAction);
            }
        }
        
        fLinkFontListener = new FontListener()
        {
            public void fontChanged(final Font aFont)
            {
                updateLinkFonts();
            }
        };
        // Removed in dispose; a change in the text font resizes every registered link.
        FontPrefs.addTextFontListener(fLinkFontListener);
        
        // The header starts as the definition name; updateDisplay may replace it with a size
        // estimate.
        setHeaderText(fSet.getDefinition().getName());
        updateDisplay(false);
        updateControls();
        updateRenameEntityAction();
    }

    /**
     * Null listeners are ignored rather than passed to the tree.
     */
    public void addModelChangeListener(final ChangeListener aListener)
    {
        if(aListener != null)
        {
            fTree.addModelChangeListener(aListener);
        }
    }

    /**
     * Called by the file change notifier; the tree decides how to refresh for the file.
     */
    public void fileChanged(final File aFile)
    {
        fTree.fileChanged(aFile);
    }

    public void addPropertyChangeListener(final PropertyChangeListener aListener)
    {
        fPropertySupport.addPropertyChangeListener(aListener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener aListener)
    {
        fPropertySupport.removePropertyChangeListener(aListener);
    }

    /**
     * PropertyChangeSupport fires nothing when old and new text are equal and non-null, so
     * repeated identical headers cause no event.
     */
    private void setHeaderText(final String aText)
    {
        final String oldText = fHeaderText;
        fHeaderText = aText;
        fPropertySupport.firePropertyChange(HEADER_TEXT_PROPERTY, oldText, fHeaderText);
    }
    
    public String getHeaderText()
    {
        return fHeaderText;
    }
    
    private void setHeaderToolTipText(final String aText)
    {
        final String oldText = fHeaderToolTipText;
        fHeaderToolTipText = aText;
        fPropertySupport.firePropertyChange("header-tooltip", oldText, fHeaderToolTipText);
    }
    
    public String getHeaderToolTipText()
    {
        return fHeaderToolTipText;
    }
    
    /**
     * Decides whether an action belongs in a popup for the current group selection. REMOVE needs a
     * selected file when the set has no add-and-remove entities, OPEN_FILE needs at least one
     * openable file, and every other action is left to the action's own isVisible check on the
     * selected files.
     */
    private boolean isApplicableToSelection(final FileAndEntityActions aAction)
    {
        // Special case: Remove is only valid with a file selected if entity-free.
        if(aAction == FileAndEntityActions.REMOVE && !supportsEntityAddAndRemove() && fGroup.getSelectedFiles().isEmpty())
        {
            return false;
        }
        
        // Special case: "Open File" is only allowed when openable files are selected.
        if(aAction == FileAndEntityActions.OPEN_FILE && fGroup.getSelectedOpenableFiles().isEmpty())
        {
            return false;
        }

        return aAction.isVisible(fGroup.getSelectedFiles());
    }
    
    /**
     * With the system font in use the links keep the Label.font; otherwise that font is resized to
     * the preference's size, e.g. a 14 point preference gives Label.font at 14 points and a CSS
     * rule setting anchors to 14pt, so the HTML link text matches the label font.
     */
    private void updateLinkFonts()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                final Font baseFont = UIManager.getFont("Label.font");
                final Font prefFont = FontPrefs.getTextFont();
                final Font font = FontPrefs.isTextFontSystemFont() ? baseFont : baseFont.deriveFont((float)prefFont.getSize());

                for(final HyperlinkTextLabel link : fLinks)
                {
                    link.setFont(font);
                    link.addRule("a", "font-size", font.getSize() + "pt");
                }
            }
        });
    }
    
    /**
     * Menu for an entity selection: each action applicable to the selection that also applies to
     * entities.
     */
    private void showEntityPopupMenu(final int aX, final int aY)
    {
        showPopupMenu(aX, aY, new PopupMenuCustomizer()
        {
            public void customize(final JPopupMenu aMenu)
            {
                for(final Map.Entry<FileAndEntityActions, MJAbstractAction> action : fActions.entrySet())
                {
                    if(isApplicableToSelection(action.getKey()) && action.getKey().isApplicableToEntities())
                    {
                        aMenu.add(action.getValue());
                    }
                }
            }
        });
    }
    
    /**
     * Menu used when the selected files include no explicit file: only actions that apply to
     * dynamic files.
     */
    private void showDynamicFilePopupMenu(final int aX, final int aY)
    {
        showPopupMenu(aX, aY, new PopupMenuCustomizer()
        {
            public void customize(final JPopupMenu aMenu)
            {
                for(final Map.Entry<FileAndEntityActions, MJAbstractAction> action : fActions.entrySet())
                {
                    if(isApplicableToSelection(action.getKey()) && action.getKey().isApplicableToDynamicFiles())
                    {
                        aMenu.add(action.getValue());
                    }
                }
            }
        });
    }
    
    /**
     * Menu used when at least one explicit file is selected; it may also carry actions that switch
     * the reference mode of a single special file.
     */
    private void showExplicitFilePopupMenu(final int aX, final int aY)
    {
        showPopupMenu(aX, aY, new PopupMenuCustomizer()
        {
            public void customize(final JPopupMenu aMenu)
            {
                for(final Map.Entry<FileAndEntityActions, MJAbstractAction> action : fActions.entrySet())
                {
                    if(isApplicableToSelection(action.getKey()) && action.getKey().isApplicableToExplicitFiles())
                    {
                        aMenu.add(action.getValue());
                    }
                }
                
                final List<File> files = getSelectedFiles();
                
                // When a single file is selected, add actions that let the user switch its reference mode.
                if(files.size() == 1)
                {
                    // The offered modes skip the current mode, modes unsupported on this platform,
                    // and modes whose location is not portable for this file.
                    final FileReferenceMode currentMode = fSet.getReferenceMode(files.get(0));
                    
                    final SpecialFile specialFile = getSpecialFile(files.get(0));
                    
                    if(specialFile != null)
                    {
                        for(final FileReferenceMode mode : specialFile.getSupportedReferenceModes())
                        {
                            if(mode == currentMode || !mode.isSupportedOnCurrentPlatform() || !mode.isLocationPortable(files.get(0)))
                            {
                                continue;
                            }
                            
                            aMenu.add(new ReferenceModeChangeAction(files.get(0), mode));
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Matches by equality with the location configured for each special file; returns the first
     * match, or null when the file is no special file of this set.
     */
    private SpecialFile getSpecialFile(final File aFile)
    {
        for(final SpecialFile specialFile : fSet.getDefinition().getSpecialFiles())
        {
            if(aFile.equals(fProject.getConfiguration().getSpecialFileLocation(specialFile)))
            {
                return specialFile;
            }
        }
        
        return null;
    }
    
    /**
     * Menu item that switches one file to another reference mode; its label is the
     * "referencemode.change" resource formatted with the mode's short label.
     */
    private class ReferenceModeChangeAction extends MJAbstractAction
    {
        private final FileReferenceMode iMode;
        private final File iFile;
        
        ReferenceModeChangeAction(final File aFile, final FileReferenceMode aMode)
        {
            super(MessageFormat.format(BuiltInResources.getString("referencemode.change"), aMode.getShortLabel()));
            iFile = aFile;
            iMode = aMode;
        }
        
        /**
         * The file is removed, its mode set and the file re-added; the re-add is deferred and
         * validated, so if validation rejects it an error dialog appears and the file stays out of
         * the set.
         */
        public void actionPerformed(final ActionEvent aEvent)
        {
            fSet.remove(Arrays.asList(new File[]{iFile}));
            fSet.setReferenceMode(iFile, iMode);
            addAndSelect(new File[]{iFile}, false);
        }
    }
    
    /**
     * At most one popup menu exists per editor: any earlier one is disposed before the new one is
     * built, filled by the customizer and shown at the click point in tree coordinates.
     */
    private void showPopupMenu(final int aX, final int aY, final PopupMenuCustomizer aCustomizer)
    {
        if(fPopupMenu != null)
        {
            fPopupMenu.dispose();
        }
        
        fPopupMenu = new MJPopupMenu();
        fPopupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            // The group repaints on every show and hide, so all its editors reflect the menu
            // state.
            public void popupMenuWillBecomeVisible(final PopupMenuEvent aEvent)
            {
                // Make the group update itself.
                fGroup.revalidateAndRepaintAll();
            }
            
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent aEvent)
            {
                // Clearing the field tells hasFocus that no menu counts as focus any more.
                fPopupMenu = null;
                
                // Make the group update itself.
                fGroup.revalidateAndRepaintAll();
            }
            
            public void popupMenuCanceled(final PopupMenuEvent aEvent)
            {
                fPopupMenu = null;
                
                // Make the group update itself.
                fGroup.revalidateAndRepaintAll();
            }
        });
        
        aCustomizer.customize(fPopupMenu);
        fPopupMenu.show(fTree.getComponent(), aX, aY);
    }
    
    /**
     * Undoes the constructor's registrations: custom action, set and project listeners, the tree,
     * the font listener, the link list, the group's data transfer support on this panel and the
     * file change notifier.
     */
    public void dispose()
    {
        if(fCustomFileSetAction != null)
        {
            fCustomFileSetAction.dispose();
        }
        fSet.removePropertyChangeListener(fFileSetListener);
        fProject.removePropertyChangeListener(fSpecialFileListener);
        fTree.dispose();
        FontPrefs.removeTextFontListener(fLinkFontListener);
        fLinks.clear();
        fGroup.getDataTransferSupport().uninstall(fComponent);
        fFileChangeNotifier.dispose();
    }

    public JComponent getComponent()
    {
        return fComponent;
    }

    public FileSetInstance getFileSet()
    {
        return fSet;
    }

    public CustomFileSetAction getCustomFileSetAction()
    {
        return fCustomFileSetAction;
    }

    /**
     * Starts editing the name of the given entity.
     */
    public void startRenaming(final EntityInstance aEntity)
    {
        // The path assumes the file set is the tree root and the entity one of its direct
        // children.
        fTree.startEditingAtPath(new TreePath(new Object[] {fSet, aEntity}));
    }
    
    /**
     * Returns the second level entity.
     */
    public EntityDefinition getSecondLevelEntity()
    {
        // Follows only the first root-level definition and its first child; returns null when the
        // set has no root-level definitions or that first root has no children.
        final List<EntityDefinition> rootLevelEntities = fSet.getDefinition().getRootLevelEntities();
        
        if(rootLevelEntities.isEmpty())
        {
            return null;
        }
        
        final List<EntityDefinition> secondLevel = rootLevelEntities.get(0).getChildren();
        return secondLevel.isEmpty() ? null : secondLevel.get(0);
    }
    
    /**
     * True when a second level exists and is not fixed at exactly one, e.g. min 1 and max 1 gives
     * false while min 0 and max 5 gives true.
     */
    public boolean supportsEntityAddAndRemove()
    {
        final EntityDefinition secondLevelEntity = getSecondLevelEntity();
        
        if(secondLevelEntity != null && (secondLevelEntity.getMinCount() == 1 && secondLevelEntity.getMaxCount() == 1))
        {
            return false;
        }
        
        return secondLevelEntity != null;
    }
    
    /**
     * Converts the drop point into tree coordinates and finds the child entity of the first root
     * entity whose vertical span covers it, from the top of the entity's row to the bottom of its
     * last child's row.
     */
    public EntityInstance getTargetEntity(final Point aDropPoint)
    {
        final Point p = SwingUtilities.convertPoint(fComponent, aDropPoint, fTree.getComponent());
        List<EntityInstance> entities = new ArrayList<EntityInstance>();
        
        if(!fSet.getRootEntities().isEmpty())
        {
            entities = fSet.getChildren(fSet.getRootEntities().iterator().next());

            for(final EntityInstance entity : entities)
            {
                final TreePath entityTreePath = new TreePath(new Object[] {fTree.getRoot(), entity});
                final int yStart = (int)fTree.getPathBounds(entityTreePath).getY();
                final Object lastChild = fTree.getChild(entity, fTree.getChildCount(entity) - 1);
                final TreePath lastChildTreePath = new TreePath(new Object[] {fTree.getRoot(), entity, lastChild});
                final Rectangle lastChildBounds = fTree.getPathBounds(lastChildTreePath);
                final int yEnd = (int)(lastChildBounds.getY() + lastChildBounds.getHeight());
                
                // E.g. an entity whose row starts at y 40 and whose last child ends at y 100
                // claims a drop at y 70; points between or beyond spans fall back to the first
                // entity.
                if(p.getY() >= yStart && p.getY() <= yEnd)
                {
                    return entity;
                }
            }
        }
        
        return entities.isEmpty() ? null : entities.get(0);
    }
    
    /**
     * Needs more than one hierarchy level, which the assert checks only when assertions are
     * enabled; the new entity takes the first child definition of the first root-level definition.
     */
    public EntityInstance addNewEntity(final boolean aStartRenaming)
    {
        assert(fSet.getDefinition().getHierarchyLevels() > 1);
        
        // Use existing root entity, if there is one.
        final EntityInstance root;
        
        // Reuses the first root entity, or creates and adds one when the set has none yet.
        if(!fSet.getRootEntities().isEmpty())
        {
            root = fSet.getRootEntities().get(0);
        }
        else
        {
            root = new EntityInstance(fSet.getDefinition().getRootLevelEntities().get(0));
            fSet.add(root);
        }
        
        final EntityDefinition ed = fSet.getDefinition().getRootLevelEntities().get(0).getChildren().get(0);
        final EntityInstance newEntity = new EntityInstance(ed);
        // The default name is assigned before the entity is added to the root.
        fSet.assignDefaultName(root, newEntity);
        fSet.addChild(root, newEntity);
        
        if(aStartRenaming)
        {
            // Renaming is deferred so the tree has a node for the new entity before editing
            // starts.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    startRenaming(newEntity);
                }
            });
        }
        
        return newEntity;
    }
    
    /**
     * Returns a fresh mutable list, empty when nothing is selected.
     */
    public List<TreePath> getSelectedPaths()
    {
        final TreePath[] selectionPaths = getSelectionModel().getSelectionPaths();
        
        return selectionPaths == null ? new ArrayList<TreePath>(0) : new ArrayList<TreePath>(Arrays.asList(selectionPaths));
    }
    
    /**
     * Removes every selected file and entity in one pass. For a path ending in a file, the
     * component just before it decides: an EntityInstance parent groups the file under that
     * entity, any other parent removes the file from the set's top level.
     */
    public void removePaths(final List<TreePath> aPaths)
    {
        // Sort the paths into:
        // - files within a root-level entity
        // - files with no parent entity
        // - entities
        final Set<File> removeFromRoot = new HashSet<File>();
        final Set<EntityInstance> entities = new HashSet<EntityInstance>();
        final CollectionMap<EntityInstance, File> filesByEntity = new CollectionMap<EntityInstance, File>(HashMap.class, HashSet.class);
        
        for(final TreePath path : aPaths)
        {
            final Object item = path.getLastPathComponent();
            
            if(item instanceof File)
            {
                final File file = (File)item;
                final Object maybeEntity = path.getPathComponent(path.getPathCount() - 2);
                
                if(maybeEntity instanceof EntityInstance)
                {
                    filesByEntity.add((EntityInstance)maybeEntity, file);
                }
                else
                {
                    removeFromRoot.add(file);
                }
            }
            else if(item instanceof EntityInstance && supportsEntityAddAndRemove())
            {
                entities.add((EntityInstance)item);
            }
        }
        
        // Remove the files with no parent entity first.
        fSet.remove(new ArrayList<File>(removeFromRoot));
        
        // Remove the entities.
        for(final EntityInstance e : entities)
        {
            // Every entity is removed from the first root entity.
            fSet.removeEntity(fSet.getRootEntities().get(0), e);
        }
        
        // Remove the files, except where whole-entity removal will have resolved it.
        for(final Map.Entry<EntityInstance, Collection<File>> toRemove : filesByEntity.entrySet())
        {
            // Files whose entity was removed as a whole are skipped, e.g. selecting entity A and
            // two of its files removes only A.
            if(!entities.contains(toRemove.getKey()))
            {
                fSet.remove(toRemove.getKey(), new ArrayList<File>(toRemove.getValue()));
            }
        }
    }
    
    /**
     * Collects only paths ending in an entity; file paths are left out. Returns an empty list when
     * nothing is selected.
     */
    public List<EntityInstance> getSelectedEntities()
    {
        final List<EntityInstance> entities = new ArrayList<EntityInstance>();
        final TreePath[] selectionPaths = getSelectionModel().getSelectionPaths();
        
        if(selectionPaths != null)
        {
            for(final TreePath path : selectionPaths)
            {
                if(path.getLastPathComponent() instanceof EntityInstance)
                {
                    entities.add((EntityInstance)path.getLastPathComponent());
                }
            }
        }
        
        return entities;
    }
    
    /**
     * Only paths ending in a File count; entity paths are ignored.
     */
    public List<File> getSelectedFiles()
    {
        final List<File> files = new ArrayList<File>();
        final TreePath[] selectionPaths = getSelectionModel().getSelectionPaths();
        
        if(selectionPaths != null)
        {
            for(final TreePath path : selectionPaths)
            {
                if(path.getLastPathComponent() instanceof File)
                {
                    files.add((File)path.getLastPathComponent());
                }
            }
        }
        
        return files;
    }
    
    public void addAndSelect(final File aFile, final boolean aDeselectOtherEditors)
    {
        addAndSelect(new File[] {aFile}, aDeselectOtherEditors);
    }

    public void addAndSelect(final List<File> aList, final boolean aDeselectOtherEditors)
    {
        addAndSelect(aList.toArray(new File[aList.size()]), aDeselectOtherEditors);
    }
    
    /**
     * Work runs later on the event queue. The TreeSet drops duplicates and sorts the files; the
     * set's validateAdd can veto the whole batch with a message shown as an error dialog, in which
     * case nothing is added.
     */
    public void addAndSelect(final File[] aFiles, final boolean aDeselectOtherEditors)
    {
        // Handle this on the event queue.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final Set<File> files = new TreeSet<File>();
                files.addAll(Arrays.asList(aFiles));

                // Check that no one has any objections to the files being added.
                final String validationMessage = fSet.validateAdd(files);
                
                if(validationMessage != null)
                {
                    MJOptionPane.showMessageDialog(fComponent,
                                                   validationMessage,
                                                   BuiltInResources.getString("error.addfiles.title"),
                                                   JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    fSet.add(files);
                    
                    // Adjust the selection on the next event cycle.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if(aDeselectOtherEditors)
                            {
                                // With the flag set, the group moves its selection into this
                                // editor.
                                fGroup.toggleSelectionInto(FileSetEditor.this);
                            }
                            
                            getSelectionModel().clearSelection();
                            
                            for(final File file : files)
                            {
                                // Each path assumes the file is a direct child of the tree root.
                                final TreePath path = new TreePath(new Object[] {fTree.getRoot(), file});
                                getSelectionModel().addSelectionPath(path);
                                
                                // Expand the folder only if we are adding one file at a time
                                if(files.size() == 1)
                                {
                                    fTree.collapseAll();
                                    fTree.expandPath(path);
                                }
                            }
                            fTree.getComponent().requestFocus();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as adding top-level files, but validates and adds under aEntity and selects root,
     * entity, file paths without changing expansion.
     */
    public void addAndSelect(final EntityInstance aEntity, final File[] aFiles, final boolean aDeselectOthers)
    {
        // Handle this on the event queue.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final Set<File> files = new TreeSet<File>();
                files.addAll(Arrays.asList(aFiles));
                
                // Check that no one has any objections to the files being added.
                final String validationMessage = fSet.validateAdd(aEntity, files);
                
                if(validationMessage != null)
                {
                    MJOptionPane.showMessageDialog(fComponent,
                                                   validationMessage,
                                                   BuiltInResources.getString("error.addfiles.title"),
                                                   JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    fSet.add(aEntity, files);
                    
                    // Adjust the selection on the next event cycle.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if(aDeselectOthers)
                            {
                                fGroup.toggleSelectionInto(FileSetEditor.this);
                            }
                            
                            getSelectionModel().clearSelection();
                            
                            for(final File file : files)
                            {
                                final TreePath path = new TreePath(new Object[] {fTree.getRoot(), aEntity, file});
                                getSelectionModel().addSelectionPath(path);
                            }
                            
                            fTree.getComponent().requestFocus();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * True when a popup menu is showing or any component inside the panel owns focus.
     */
    public boolean hasFocus()
    {
        // A showing popup menu counts as focus.
        if(fPopupMenu != null && fPopupMenu.isShowing())
        {
            return true;
        }
        
        for(final Component child : TreeUtils.findComponents(fComponent, Component.class))
        {
            if(child.hasFocus())
            {
                return true;
            }
        }
        
        return false;
    }
    
    public void clearSelection()
    {
        getSelectionModel().clearSelection();
    }
    
    public TreeSelectionModel getSelectionModel()
    {
        return fTree.getSelectionModel();
    }
    
    /**
     * Runs on the event dispatch thread and does nothing without a remembered selection; the
     * arrays are cloned because the selection listener replaces the fields.
     */
    private void restoreSelection()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                if(fLastSelectionPaths != null && fLastSelectionPaths.length > 0)
                {
                    // First try to see if any actual object paths are still around.
                    final TreePath[] lastSet = fLastSelectionPaths.clone();
                    final int[] rows = fLastSelectionRows.clone();
                    boolean wasPathFound = false;
                    
                    for(final TreePath path : lastSet)
                    {
                        // A row of -1 means the path is not in the tree as displayed, so only
                        // paths still present are reselected and added to whatever is selected
                        // now.
                        if(fTree.getRowForPath(path) != -1)
                        {
                            fTree.getSelectionModel().addSelectionPath(path);
                            wasPathFound = true;
                        }
                    }
                    
                    // Nope. Try to select whatever is left at one of the previous rows.
                    if(!wasPathFound)
                    {
                        // No old path survived: the previously selected rows are tried from the
                        // last entry backwards, e.g. rows [3, 5] with 5 rows left reject 5 and
                        // select row 3.
                        for(int row = rows.length - 1; row >= 0; row--)
                        {
                            if(rows[row] < fTree.getRowCount())
                            {
                                fTree.getSelectionModel().setSelectionPath(fTree.getPathForRow(rows[row]));
                                return;
                            }
                        }
                        
                        // Otherwise select the last row.
                        if(fTree.getRowCount() > 0)
                        {
                            fTree.getSelectionModel().setSelectionPath(fTree.getPathForRow(fTree.getRowCount() - 1));
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds a link without placing it on the main link bar.
     */
    void addLink(final HyperlinkTextLabel aLink)
    {
        // Package-level entry point; the link gets preference-sized fonts but is not placed on the
        // bar.
        addLink(false, aLink);
    }
    
    /**
     * Adds a link, optionally placing it on the main link bar.
     */
    private void addLink(final boolean aOnMain, final HyperlinkTextLabel aLink)
    {
        // The link is registered and every known link re-fonted; only links meant for the main bar
        // are added to fControls, which is then revalidated.
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                fLinks.add(aLink);
                updateLinkFonts();
                
                if(aOnMain)
                {
                    fControls.addLink(aLink);
                    fControls.getComponent().revalidate();
                    fControls.getComponent().repaint();
                }
            }
        });
    }
    
    /**
     * Rebuilds the link bar from scratch on the event dispatch thread; fLinks is cleared with it,
     * so links added through addLink outside this method are dropped from font updates.
     */
    void updateControls()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                fControls.removeAll();
                fLinks.clear();
                
                if(fShowLinks)
                {
                    // A set limited to one item that already holds it offers only a remove link;
                    // otherwise an add link, when one is produced, and per special file a remove
                    // link if its location is in the set or an add link if not.
                    if(fSet.getDefinition().getMaxCount() == 1 && fSet.getCurrentCount() == 1)
                    {
                        addLink(true, FileSetLinkUtils.createRootLevelRemoveLink(FileSetEditor.this));
                    }
                    else
                    {
                        final XmlReader xsl = fProject.getXslInput();
                        fAddLink = FileSetLinkUtils.createRootLevelAddLink(FileSetEditor.this);
                        if(fAddLink != null)
                        {
                            addLink(true, fAddLink);
                        }
                        for(final SpecialFile file : fSet.getDefinition().getSpecialFiles())
                        {
                            final File f = file.getLocation(xsl);
                            
                            if(f != null && fSet.getFiles().contains(f))
                            {
                                addLink(true, FileSetLinkUtils.createSpecialFileRemoveLink(FileSetEditor.this, file, f));
                            }
                            else
                            {
                                addLink(true, FileSetLinkUtils.createSpecialFileAddLink(FileSetEditor.this, file, fProject.getConfiguration()));
                            }
                        }
                    }
                }
                
                // The custom action link is independent of fShowLinks and shows whenever the
                // action reports itself visible for the configuration.
                if(fCustomFileSetAction != null && fCustomFileSetAction.isVisible(fProject.getConfiguration()))
                {
                    final HyperlinkTextLabel action = FileSetLinkUtils.createLink(fCustomFileSetAction, fProject.getConfiguration());
                    
                    if(action != null)
                    {
                        addLink(true, action);
                    }
                }
                
                // Sizing the tree to its full row count lets it show every row without scrolling.
                fTree.setVisibleRowCount(fTree.getRowCount());
            }
        });
    }
    
    public Project getProject()
    {
        return fProject;
    }

    /**
     * Forces a header refresh even when the item count is unchanged, but only for sets whose
     * definition expects a size estimate.
     */
    public void updateSizeEstimate()
    {
        if(fSet.getDefinition().isSizeEstimateExpected())
        {
            updateDisplay(true);
        }
    }
    
    /**
     * The layout and header are only rebuilt when forced or when the visible item count changed;
     * node expansion runs on every call.
     */
    private void updateDisplay(final boolean aForceSizeUpdate)
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                final int count = getVisibleItemCount();
                
                if(aForceSizeUpdate || fLastCount != count)
                {
                    if(fSet.getDefinition().isSizeEstimateExpected())
                    {
                        // An empty set shows just the definition name; otherwise the estimate is
                        // scaled to whole KB, MB or GB with integer division and a floor of 1.
                        if(fSet.getFiles().isEmpty())
                        {
                            setHeaderText(fSet.getDefinition().getName());
                        }
                        else
                        {
                            final long estimate = fSet.getSizeEstimate();
                            final String key;
                            final long size;
                            
                            // E.g. 500 bytes gives max(1, 0) = 1 KB and 3,500,000 bytes falls in
                            // the MB range, giving 3,500,000 / 1,048,576 = 3 MB.
                            if(estimate < 1024 * 1024)
                            {
                                key = BuiltInResources.getString("fileset.header.withsize.kb");
                                size = Math.max(1, estimate / 1024);
                            }
                            else if(estimate < (1024 * 1024) * 1024)
                            {
                                key = BuiltInResources.getString("fileset.header.withsize.mb");
                                size = Math.max(1, estimate / (1024 * 1024));
                            }
                            else
                            {
                                key = BuiltInResources.getString("fileset.header.withsize.gb");
                                size = Math.max(1, estimate / ((1024 * 1024) * 1024));
                            }
                            
                            setHeaderText(MessageFormat.format(key, fSet.getDefinition().getName(), size));
                        }
                    }
                    
                    // With no items the description label takes the first row, otherwise the tree;
                    // the panel is only rebuilt when the chosen component is not already showing.
                    final JComponent base = count == 0 ? fDescriptionLabel.getComponent() : fTree.getComponent();
                    
                    if(!base.isShowing())
                    {
                        fComponent.removeAll();
                        
                        final CellConstraints cc = new CellConstraints();
                        fComponent.add(base, cc.xy(1, 1));
                        fComponent.add(fControls.getComponent(), cc.xy(1, 3));
                    }
                    
                    // The tree shows the definition description as the header tooltip; when the
                    // description label is shown the tooltip is cleared, since the description is
                    // already visible.
                    if(!base.equals(fDescriptionLabel.getComponent()))
                    {
                        setHeaderToolTipText(fSet.getDefinition().getDescription());
                    }
                    else
                    {
                        setHeaderToolTipText(null);
                    }
                }
                
                // Expand every entity node.
                final Object root = fTree.getRoot();
                fTree.expandPath(new TreePath(root));
                
                // With more than one level, every child of the root is expanded so entities show
                // their files.
                if(fSet.getDefinition().getHierarchyLevels() > 1)
                {
                    for(int i = 0; i < fTree.getChildCount(root); i++)
                    {
                        fTree.expandPath(new TreePath(new Object[] {root, fTree.getChild(root, i)}));
                    }
                }
                
                fLastCount = count;
                fComponent.revalidate();
                fComponent.repaint();
            }
        });
    }
    
    /**
     * Enables rename only when exactly one entity is selected; nothing happens when RENAME was not
     * created for this platform.
     */
    private void updateRenameEntityAction()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable(){public void run()
        {
            if(fRenameEntityAction != null)
            {
                fRenameEntityAction.setEnabled(getSelectedEntities().size() == 1);
            }
        }});
    }
    
    public Action getRenameEntityAction()
    {
        return fRenameEntityAction;
    }

    /**
     * One level counts the set's current items; two levels add the children of the first root
     * entity to that count, and no root entity gives 0. The assert allows only one or two levels
     * when assertions are enabled.
     */
    private int getVisibleItemCount()
    {
        final int levels = fSet.getDefinition().getHierarchyLevels();
        assert(levels == 1 || levels == 2);
        
        if(levels == 1)
        {
            return fSet.getCurrentCount();
        }
        else if(fSet.getRootEntities().isEmpty())
        {
            return 0;
        }
        else
        {
            return fSet.getChildren(fSet.getRootEntities().get(0)).size() +
                   fSet.getCurrentCount();
        }
    }
}

/*
 * Builds a desktop tool window that shows a project's file sets as tabs, with a project menu and a
 * popup action menu whose items depend on the loaded project. The constructor registers the
 * actions, builds the menu bar and enables drop-to-open. loadingFinished then binds the tabs to
 * the project and calls updateProjectMenu, which recomputes the add-entity actions and a
 * child-count listener each time it runs. A failed save puts a clickable banner above the tabs
 * through rebuild; clicking it retries the save, and a later successful save removes it. start
 * attaches monitors to a deployment process, then shows a progress dialog and starts the process
 * on the event dispatch thread, keeping it as the current process until it finishes, fails or is
 * canceled.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.mlwidgets.explorer.util.ExplicitColorAndFontProvider;
import com.mathworks.mlwidgets.explorer.util.PrefUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJMenu;
import com.mathworks.mwswing.MJMenuBar;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.ActionGroup;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DataTransferSupport;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.logui.BuildProgressDialog;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.SaveErrorHandler;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.widgets.desk.DTLocation;
import com.mathworks.widgets.desk.DTUnableToOpenException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * Top-level client responsible for displaying all the project model details
 * in one combined view.
 */
public class BasicProjectClient extends ToolbarProjectClient implements SaveErrorHandler {

    /**
     * Holds one FileSetEditor per file-set key; the editor lookups in this class all go through it
     * by key.
     */
    private final ProjectTabbedPane fTabs = new ProjectTabbedPane();
    /**
     * Content pane of the client; rebuild swaps its layout and children when the banner or info
     * component changes.
     */
    private final MJPanel fTabContainer = new MJPanel(new BorderLayout(0, 0));
    private final MJMenu fProjectMenu;
    private final MJMenuBar fMenuBar;
    private Component fInfoComponent; // A custom bit of information
    private Component fSaveBanner; // Displayed when saving fails
    private MJAbstractAction fAddEntityActionMenuAction; // For add action in popup menu; needs icon
    private ActionGroup fAddEntityActions;
    private FileSetInstance fCountInstance; // File set instance watched for the child count
    /**
     * Set and cleared together with fCountInstance; updateProjectMenu detaches it before making a
     * new one, so at most one count listener stays attached.
     */
    private PropertyChangeListener fCountListener; // Listener installed on fCountInstance

    public static final String NAME = "Deploy Tool";
    /**
     * Read from the resource bundle when the class is initialized.
     */
    public static final String TITLE = BuiltInResources.getString("title");

    public BasicProjectClient() {
        this(NAME, TITLE);
    }

    public BasicProjectClient(String name, String title) {
        super(name, title);

        fTabContainer.setOpaque(false);
        fTabContainer.add(fTabs.getComponent());

        // Set up the menu bar
        fMenuBar = new MJMenuBar();
        fMenuBar.setName("deploytool.menubar");

        fProjectMenu = new MJMenu(BuiltInResources.getString("menu.project"));
        fProjectMenu.setName("menu.project");
        fMenuBar.add(fProjectMenu);

        // Actions are registered before updateProjectMenu runs because it and customizeActionMenu
        // fetch them back by key with getAction.
        addAction(new NewProjectAction(), false);
        addAction(new OpenProjectAction(), false);
        addAction(new RenameProjectAction(this), false);
        addAction(new BuildAction(this), true);
        addAction(createPackageAction(), true);
 
        final ProjectSettingsAction settingsAction = createProjectSettingsAction();
        // Overrides of createProjectSettingsAction may return null, in which case no settings
        // action is registered.
        if (settingsAction!=null){
            addAction(settingsAction, false);
        }
        addAction(new HelpAction(this), false);

        // Starts with no project; updateProjectMenu then leaves out the settings and package
        // items, which need a non-null project.
        switchToNoProjectMode();
        updateProjectMenu();
        setMenuBar(fMenuBar);

        setContentPane(fTabContainer);

        PrefUtils.manageBackgroundColor(this);

        // Enable opening projects by dropping them onto the window
        final DataTransferSupport dataTransferSupport = new DataTransferSupport();
        dataTransferSupport.installDropToOpenSupport(this);
    }

    /**
     * Creates the package action; derived clients may override to supply their own.
     */
    protected DeploymentProcessAction createPackageAction() {
        // The runnable hands this client to the package action as its component each time it is
        // run.
        return new PackageAction(this, new ReturnRunnable<Component>() {
            @Override
            public Component run() {
                return BasicProjectClient.this;
            }
        });
    }

    /**
     * Creates the project settings action; derived clients may override to supply their own.
     */
    protected ProjectSettingsAction createProjectSettingsAction() {
        return new ProjectSettingsAction();
    }

    /**
     * Sets an additional component displayed above the project tabs.
     */
    public void setInfoComponent(Component comp) {
        // Passing null removes the component; rebuild lays the container out again either way.
        fInfoComponent = comp;
        rebuild();
    }

    public static Component getInstance() throws DTUnableToOpenException {
        // Looks up the registered client through ProjectGUI and throws when it cannot be opened.
        return ProjectGUI.getClientOrError().getComponent();
    }

    /**
     * @return A list of all the FileSetEditor instances held by this client.
     */
    public List<FileSetEditor> getFileSetEditors() {
        // Needs a loaded project, since the result of getProject is dereferenced; the list follows
        // the order of the target's file set definitions.
        final Project p = getProject();
        final List<FileSetEditor> editors = new ArrayList<FileSetEditor>();
        for (final FileSetDefinition f : p.getConfiguration().getTarget().getFileSets()) {
            editors.add(fTabs.getFileSetEditor(f.getKey()));
        }
        return editors;
    }

    @Override
    protected ActionGroup getAddEntityActionGroup() {
        return fAddEntityActions;
    }
    @Override
    protected void customizeActionMenu(JPopupMenu menu) {
        // Rebuilds the popup from scratch on every call, so items added earlier never pile up.
        final Project p = getProject();
        menu.removeAll();

        addToActionMenu(menu, getAction("NEW"));
        addToActionMenu(menu, getAction("OPEN"));

        menu.addSeparator();
        addToActionMenu(menu, getAction("RENAME_PROJECT"));

        menu.addSeparator();

        // Present only when updateProjectMenu found a hierarchical file set whose second-level
        // entity is not fixed at exactly one.
        if (fAddEntityActionMenuAction != null) {
            addToActionMenu(menu, fAddEntityActionMenuAction);
            menu.addSeparator();
        }

        addToActionMenu(menu, getAction(BuildAction.KEY));

        // Package and settings items appear only when their actions report they apply to the
        // current project; settings also brings its own separator.
        if (getAction("PACKAGE").isApplicable(p)) {
            addToActionMenu(menu, getAction("PACKAGE"));
        }

        if (getAction("SETTINGS").isApplicable(p)) {
            menu.addSeparator();
            addToActionMenu(menu, getAction("SETTINGS"));
        }

        menu.addSeparator();

        addExtraActions(menu);

        addToActionMenu(menu, getAction(HelpAction.KEY));
    }

    /**
     * Allow deriving classes to add context menu items.
     * @param menu the popup menu that is about to be displayed
     */
    protected void addExtraActions(JPopupMenu menu) {
        // Do nothing
    }

    @Override
    public DTLocation getDefaultLocation() {
        return DTLocation.create("EE");
    }

    /**
     * On load, make sure all the UI is configured.
     */
    @Override
    public void loadingFinished(Project p) {
        // Binds the tabs to the project before updateProjectMenu, because that method looks up the
        // hierarchical file set's editor in the tabs.
        super.loadingFinished(p);
        fTabs.setConfiguration(p);
        fTabs.activateDefaultTab();

        updateProjectMenu();

        //add a listener for package enable/disable
        p.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String propertyName = event.getPropertyName();
                
                if (propertyName.equals("__package-enabled")) {
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            updateToolbar();
                            updateProjectMenu();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void projectClosed() {
        fTabs.reset();
        // Drops any save banner so the closed-project view shows only the tabs and info component.
        fSaveBanner = null;
        rebuild();
        super.projectClosed();
    }

    @Override
    protected void switchToNoProjectMode() {
        super.switchToNoProjectMode();
        fTabs.reset();
    }

    /**
     * Detaches the previous count listener first so repeated calls do not leave listeners on an
     * old file set instance.
     */
    private void updateProjectMenu() {
        Project p = getProject();
        final FileSetDefinition hierarchicalFileSet = getHierarchicalFileSet();

        if (fCountListener != null) {
            fCountInstance.removePropertyChangeListener(fCountListener);
            fCountListener = null;
            fCountInstance = null;
        }

        fAddEntityActions = new ActionGroup();
        fAddEntityActionMenuAction = null;
        MJAbstractAction addEntityAction = null;
        Action renameEntityAction = null;

        if (hierarchicalFileSet != null) {
            // Expects the hierarchical file set to have at least one root-level entity with at
            // least one child definition; the first child of the first root is the entity the add
            // actions create.
            final EntityDefinition secondLevelEntity = (EntityDefinition) ((EntityDefinition) hierarchicalFileSet.getRootLevelEntities().get(0)).getChildren().get(0);

            // For example, min 0 and max 5 gives add actions, while min 1 and max 1 means a fixed
            // single entity, so none are made.
            if (secondLevelEntity.getMinCount() != 1 || secondLevelEntity.getMaxCount() != 1) {
                addEntityAction = new MJAbstractAction(
                        MessageFormat.format(
                                BuiltInResources.getString("action.addEntity"),
                                secondLevelEntity.getName()
                        )
                ) {
                    public void actionPerformed(ActionEvent e) {
                        addNewEntity();
                    }
                };

                // Same label as addEntityAction plus an icon, for the popup menu; both go into
                // fAddEntityActions, so enabling the group toggles both.
                fAddEntityActionMenuAction = new MJAbstractAction(
                        MessageFormat.format(
                                BuiltInResources.getString("action.addEntity"),
                                secondLevelEntity.getName()
                        ),
                        DocumentIcon.ADD_CLASS.getIcon()
                ) {
                    public void actionPerformed(ActionEvent e) {
                        addNewEntity();
                    }
                };

                fAddEntityActions.add(addEntityAction);
                fAddEntityActions.add(fAddEntityActionMenuAction);
            }

            final FileSetEditor editor = fTabs.getFileSetEditor(hierarchicalFileSet.getKey());
            // The rename item comes from the editor of the hierarchical file set, so that editor
            // must already exist in the tabs.
            renameEntityAction = editor.getRenameEntityAction();

            // A maximum of Integer.MAX_VALUE is treated as unbounded, and no count tracking is
            // installed.
            if (secondLevelEntity.getMaxCount() < Integer.MAX_VALUE) {
                final FileSetInstance instance = p.getConfiguration().getFileSet(hierarchicalFileSet.getKey());
                final EntityInstance root = (EntityInstance) instance.getRootEntities().get(0);

                // Add/update listener
                fCountListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Recomputed on every property change from the instance, whatever its
                        // name; with max 3, three children give 3 < 3, which is false, so the
                        // actions are disabled, and removing one gives 2 < 3 and re-enables them.
                        final boolean enabled = instance.getChildren(root).size() < secondLevelEntity.getMaxCount();
                        fAddEntityActions.setEnabled(enabled);
                    }
                };
                fCountInstance = instance;
                instance.addPropertyChangeListener(fCountListener);
                // Sets the initial state now, since the listener only reacts to later changes.
                final boolean enabled = instance.getChildren(root).size() < secondLevelEntity.getMaxCount();
                fAddEntityActions.setEnabled(enabled);
            }
        }

        // The menu is rebuilt in a fixed order: add entity, rename entity, rename project,
        // settings, build, package, then any extra items.
        fProjectMenu.removeAll();

        if (addEntityAction != null) {
            fProjectMenu.add(addEntityAction).setName("menuitem.addentity");
        }

        if (renameEntityAction != null) {
            fProjectMenu.add(renameEntityAction).setName("menuitem.rename.entity");
        }

        fProjectMenu.add(getAction("RENAME_PROJECT")).setName("menuitem.rename.project");

        // Settings appears only when the target has non-workflow parameter sets.
        if ((p != null) && !p.getConfiguration().getTarget().getNonWorkflowParamSets().isEmpty()) {
            fProjectMenu.addSeparator();
            fProjectMenu.add(getAction("SETTINGS")).setName("menuitem.settings");
        }

        fProjectMenu.addSeparator();
        fProjectMenu.add(getAction(BuildAction.KEY)).setName("menuitem.build");

        // Package needs both a package script on the target and the package-enabled flag, the flag
        // the "__package-enabled" listener watches.
        if ((p != null) && (p.getConfiguration().getTarget().getPackageScript() != null) &&
            (p.getConfiguration().isPackageEnabled()))
        {
            fProjectMenu.add(getAction("PACKAGE")).setName("menuitem.package");
        }

        addExtraProjectMenuActions(fProjectMenu);
        // Installs the menu bar again after its contents change.
        setMenuBar(fMenuBar);
    }

    /**
     * Allow deriving classes to add project menu items.
     * @param menu the menu to add the action(s)
     */
    protected void addExtraProjectMenuActions(JMenu menu) {
        // Do nothing
    }

    /**
     * The add actions that call this are created only when a hierarchical file set exists.
     */
    public void addNewEntity() {
        final FileSetDefinition hierarchicalFileSet = getHierarchicalFileSet();
        assert(hierarchicalFileSet != null);

        getFileSetEditor(hierarchicalFileSet.getKey()).addNewEntity(true);
    }

    @Override
    public void start(final DeploymentProcess process) {
        // Monitors are attached before startAndShowProgress queues the start, so they see every
        // event of the process.
        updatePackageSizeWhenFinished(process);
        disableChangeActionsWhileRunning(process);
        startAndShowProgress(process);
    }

    protected void startAndShowProgress(final DeploymentProcess process) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Marks the process as current, which BuildAction checks to refuse a second
                // concurrent build; the monitor below clears it on finished, failed or canceled.
                ProjectGUI.getInstance().setCurrentProcess(process);
                new BuildProgressDialog(BasicProjectClient.this, process).show();
                
                process.addMonitor(new DeploymentProcessMonitor(){
                    public void subProcessStarted(SubProcessType type) {}
                    public void commandStarted(String s) {}
                    public void commandOutput(String s) {}
                    public void commandError(String s) {}
                    public void finished() {
                        ProjectGUI.getInstance().setCurrentProcess(null);
                    }
                    public void failed() {
                        finished();
                    }
                    public void canceled() {
                        finished();
                    }
                });
                // Started only after the dialog and the clearing monitor are in place.
                process.start();
            }
        });
    }

    private void updatePackageSizeWhenFinished(final DeploymentProcess process) {
        // Only tracked when a "fileset.package" editor exists; the monitor removes itself on the
        // first terminal event, so the size is refreshed once per process.
        if (fTabs.getFileSetEditor("fileset.package") != null) {
            process.addMonitor(new DeploymentProcessMonitor() {
                public void subProcessStarted(SubProcessType type) {
                }
                public void commandStarted(String s) {
                }
                public void commandOutput(String s) {
                }
                public void commandError(String s) {
                }
                public void finished() {
                    process.removeMonitor(this);
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            // The editor is looked up again on the event dispatch thread instead
                            // of being reused from the earlier check.
                            if (fTabs.getFileSetEditor("fileset.package") != null) {
                                fTabs.getFileSetEditor("fileset.package").updateSizeEstimate();
                            }
                        }
                    });
                }
                public void failed() { finished(); }
                public void canceled() { finished(); }
            });
        }
    }

    @Override
    public FileSetEditor getFileSetEditor(String fileSedKey) {
        return fTabs.getFileSetEditor(fileSedKey);
    }

    private void rebuild() {
        // Example: banner only gives rows "fill:p, fill:d:grow" with the banner in row 1 and the
        // tabs in row 2; banner and info give the banner in row 1, a 3dlu gap in row 2, info in
        // row 3 and the tabs in row 4; info only puts info in row 1 and the tabs in row 2.
        fTabContainer.removeAll();

        if (fSaveBanner == null && fInfoComponent == null) {
            fTabContainer.setLayout(new BorderLayout(0, 0));
            fTabContainer.add(fTabs.getComponent());
        } else {
            final FormLayout layout = new FormLayout(
                    "fill:d:grow",
                    (fSaveBanner != null && fInfoComponent != null) ?
                            "fill:p, 3dlu, fill:p, fill:d:grow" :
                            "fill:p, fill:d:grow");
            fTabContainer.setLayout(layout);
            CellConstraints cc = new CellConstraints();
            
            if (fSaveBanner != null) {
                fTabContainer.add(fSaveBanner, cc.xy(1, 1));
            }
            if (fInfoComponent != null) {
                fTabContainer.add(fInfoComponent, cc.xy(1, fSaveBanner != null ? 3 : 1));
            }
            fTabContainer.add(fTabs.getComponent(), cc.xy(1, (fSaveBanner != null && fInfoComponent != null) ? 4 : 2));
        }

        // Needed after changing children so the container lays out and draws the new arrangement.
        fTabContainer.revalidate();
        fTabContainer.repaint();
    }

    @Override
    public void saveFailed(Project p, IOException ex) {
        // Each failure puts up a new banner, replacing any earlier one.
        fSaveBanner = new SaveBanner();
        rebuild();
    }

    @Override
    public void saveSuccessful(Project p) {
        // Rebuilds only when a banner is actually showing.
        if (fSaveBanner != null) {
            fSaveBanner = null;
            rebuild();
        }
    }

    private class SaveBanner extends MJLabel implements ExplicitColorAndFontProvider {
        SaveBanner() {
            super(BuiltInResources.getString("error.save.inline"));
            setName("project.saveError");
            setOpaque(true);
            setBackground(new Color(135, 0, 0));
            setForeground(Color.WHITE);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Hides the banner before retrying, so a further failure reported through
                    // saveFailed shows a fresh one.
                    fSaveBanner = null;
                    rebuild();

                    // Attempt to save again
                    Project p = ProjectGUI.getInstance().getCurrentProject();
                    if (p != null) {
                        ProjectManager.forceSave(p);
                    }
                }
            });
            setBorder(new EmptyBorder(3, 3, 3, 3));
        }
    }

}

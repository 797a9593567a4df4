/*
 * Base for project clients whose controls live in a toolbar. Subclasses register actions by key,
 * optionally marking them for the default layout, and updateToolbar rebuilds a CustomizableToolbar
 * from the applicable ones plus the history combo box and an actions dropdown whose menu
 * subclasses fill. The class keeps the history selection in step with loading and no-project mode,
 * and toggles actions that need an open project. For the span of a deployment process it can also
 * freeze the project-changing actions and an optional action group, restoring their earlier states
 * afterwards.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.PopupMenuCustomizer;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.ActionGroup;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plaf.ActionMenuItemUI;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.DropdownButton;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Client that places its UI into a toolbar
 */
public abstract class ToolbarProjectClient extends AbstractProjectClient {

    /**
     * A LinkedHashMap keeps registration order, which is the order actions are handed to the
     * toolbar; registering the same key again replaces the earlier action.
     */
    private final LinkedHashMap<String, ProjectAction> fActions = new LinkedHashMap<String, ProjectAction>();
    /**
     * Component keys for the default layout: "history" comes first, then keys flagged in
     * addAction, and updateToolbar appends "actions" once.
     */
    private final List<String> fDefaultToolBarComponents = new ArrayList<String>();
    private final HistoryComboBox fHistory = new HistoryComboBox(this);
    private final DropdownButton fActionButton;
    /**
     * Stays null until updateToolbar runs with at least one registered action; getToolBar must not
     * be called before then.
     */
    private CustomizableToolbar fToolBar;

    protected ToolbarProjectClient(String bookmark, String name) {
        super(bookmark, name);
        fDefaultToolBarComponents.add("history");
        // createActionButton is overridable and runs from this constructor, so an override must
        // not depend on subclass fields, which are not yet assigned.
        fActionButton = createActionButton();
    }

    protected void addAction(ProjectAction action, boolean addToDefaultToolbar) {
        fActions.put(action.getKey(), action);
        if (addToDefaultToolbar) {
            fDefaultToolBarComponents.add(action.getKey());
        }
    }

    public ProjectAction getAction(String actionKey) {
        return fActions.get(actionKey);
    }

    public JComponent getToolBar() {
        return fToolBar.getComponent();
    }

    /**
     * Disables the actions that change the project while the given process is running,
     * and restores their prior states when it ends.
     */
    public void disableChangeActionsWhileRunning(DeploymentProcess process) {
        // A key with no registered action is skipped, and its saved-state slot stays false.
        final String[] ACTION_KEYS = new String[]{"NEW", "OPEN", "BUILD",
                "PACKAGE", RenameProjectAction.KEY};
        process.addMonitor(new DeploymentProcessMonitor() {
            // Null until the first sub-process start saves states. It also marks that states were
            // saved, so later sub-processes don't overwrite them with already-disabled values.
            private boolean[] iPriorStates;
            private boolean iPriorAddEntityState;

            public void commandStarted(String s) {
            }

            public void commandOutput(String s) {
            }

            public void commandError(String s) {
            }

            // Failure and cancellation take the same restore path as normal completion.
            public void failed() {
                finished();
            }

            public void canceled() {
                finished();
            }

            public void subProcessStarted(SubProcessType type) {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        if (iPriorStates == null) {
                            final ActionGroup addEntityActionGroup = getAddEntityActionGroup();
                            // States are saved and actions disabled only when the client supplies
                            // an add-entity group; with the default null group nothing is frozen,
                            // and finished restores nothing.
                            if (addEntityActionGroup != null) {
                                iPriorAddEntityState = addEntityActionGroup.isAnyEnabled();
                                addEntityActionGroup.setEnabled(false);

                                iPriorStates = new boolean[ACTION_KEYS.length];
                                for (int i = 0; i < ACTION_KEYS.length; i++) {
                                    final ProjectAction action = getAction(ACTION_KEYS[i]);
                                    if (action != null) {
                                        iPriorStates[i] = action.isEnabled();
                                        action.setEnabled(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            public void finished() {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        // Example: if BUILD was enabled and PACKAGE disabled when the first
                        // sub-process started, they end up enabled and disabled again.
                        if (iPriorStates != null) {
                            for (int i = 0; i < ACTION_KEYS.length; i++) {
                                final ProjectAction action = getAction(ACTION_KEYS[i]);
                                if (action != null) {
                                    action.setEnabled(iPriorStates[i]);
                                }
                            }
                        }
                        final ActionGroup addEntityActionGroup = getAddEntityActionGroup();
                        if (addEntityActionGroup != null && iPriorStates != null) {
                            addEntityActionGroup.setEnabled(iPriorAddEntityState);
                        }
                    }
                });
                // The monitor detaches right after queueing the restore, so it serves one run of
                // the process.
                process.removeMonitor(this);
            }
        });
    }

    protected DropdownButton createActionButton() {
        final DropdownButton actionButton = new DropdownButton();
        actionButton.setIcon(DocumentIcon.ACTIONS.getIcon());
        // The disabled icon is derived from the same actions icon by the current look and feel.
        actionButton.setDisabledIcon(UIManager.getLookAndFeel().getDisabledIcon(actionButton, DocumentIcon.ACTIONS.getIcon()));
        actionButton.setToolTipText(BuiltInResources.getString("tooltip.actions"));
        MJToolBar.configureButton(actionButton);
        // Margins as top, left, bottom, right: 5, 6, 6, 6 on macOS and 1, 4, 2, 4 elsewhere.
        if (PlatformInfo.isMacintosh()) {
            actionButton.setMargin(new Insets(5, 6, 6, 6));
        } else {
            actionButton.setMargin(new Insets(1, 4, 2, 4));
        }
        actionButton.setPopupMenuCustomizer(new PopupMenuCustomizer() {
            public void customize(JPopupMenu popup) {
                customizeActionMenu(popup);
            }
        });
        return actionButton;
    }

    /**
     * Fills the popup menu of the actions button.
     */
    protected abstract void customizeActionMenu(JPopupMenu actionMenu);

    /**
     * Clears the history renderer cache when the project type changes.
     */
    protected void projectTypeChanged() {
        super.projectTypeChanged();
        fHistory.flushRendererCache();
    }

    public void loadingFinished(final Project project) {
        super.loadingFinished(project);
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Reads getProject on the event thread and selects that project's file in the
                // history combo box.
                fHistory.setSelectedItem(getProject().getFile());
            }
        });
    }

    public void loadingFailed() {
        super.loadingFailed();
        // After a failed load, the history goes back to the project that is still open; with none
        // open, it is left as is.
        if (getProject() != null) {
            fHistory.reselectCurrentProject();
        }
    }

    /**
     * @return The action group whose actions are disabled while a process is running
     *
     * Default implementation returns null.
     *
     * This method may be redefined by its subclasses.
     */
    protected ActionGroup getAddEntityActionGroup() {
        return null;
    }

    /**
     * Get a list of all actions applicable for this project's toolbar
     *
     * @return list of applicable actions
     */
    protected List<ProjectAction> filterActionsForToolbar() {
        final List<ProjectAction> actions = new ArrayList<ProjectAction>();
        for (ProjectAction action : fActions.values()) {
            // An action reaches the toolbar only if it applies to the current project, which may
            // be null, and has a button icon.
            if (action.isApplicable(getProject()) && action.getButtonOnlyIcon() != null) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Generate a list of the applicable keys for the toolbar
     *
     * @return list of applicable keys
     */
    protected List<String> filterDefaultToolbarComponents() {
        final List<String> components = new ArrayList<String>();
        for (String key : fDefaultToolBarComponents) {
            ProjectAction action = fActions.get(key);
            // Keys with no registered action, such as "history" and "actions", always pass; action
            // keys pass the same test as in filterActionsForToolbar. Keys are lowercased under the
            // English locale, so "RENAME_PROJECT" becomes "rename_project".
            if (action == null || (action.isApplicable(getProject()) && action.getButtonOnlyIcon() != null)) {
                components.add(key.toLowerCase(Locale.ENGLISH));
            }
        }
        return components;
    }

    protected static void addToActionMenu(JPopupMenu popup, MJAbstractAction action) {
        final JMenuItem item = popup.add(action);
        item.setUI(new ActionMenuItemUI());
        // The button icon is used only when the menu item got no icon from the action.
        if (item.getIcon() == null) {
            item.setIcon(action.getButtonOnlyIcon());
        }
    }

    /**
     * Once the toolbar is built, its own background overrides the requested color, so the client
     * matches it.
     */
    public void setBackground(Color background) {
        // Until the toolbar exists, use the given color
        super.setBackground(fToolBar == null ? background : fToolBar.getComponent().getBackground());
    }

    protected void switchToNoProjectMode() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fHistory.reselectCurrentProject();
                ToolbarProjectClient.super.switchToNoProjectMode();
            }
        });
    }

    protected void updateToolbar() {
        // With no registered actions no toolbar is built, and any existing one stays in place.
        if (fActions.isEmpty()) {
            return;
        }

        boolean showPackageComponent = false;
        if (fToolBar != null) {
            fToolBar.dispose();
        }
        // The guard keeps "actions" from being appended again on each rebuild.
        if (!fDefaultToolBarComponents.contains("actions")) {
            fDefaultToolBarComponents.add("actions");
        }
        // Default key used when no project is open.
        String prefKey = "9b";
        Target target = null;
        if (getProject() != null) {
            target = getProject().getConfiguration().getTarget();
            // With a project open, the target plugin's key replaces the default preference key.
            prefKey = target.getPlugin().getKey();
            showPackageComponent = target.getPackageScript() != null;
        }
        fToolBar = new CustomizableToolbar(this,
                filterActionsForToolbar(),
                filterDefaultToolbarComponents(),
                // the menu button
                fActionButton,
                // the history menu
                fHistory.getComponent(),
                // pref key based on the plugin (or default for no file mode)
                prefKey,
                // whether the target has a package script
                showPackageComponent);

        // The new toolbar replaces the installed component, and the client's background is synced
        // to it.
        setToolbarComponent(fToolBar.getComponent(), true);
        setBackground(fToolBar.getComponent().getBackground());
    }

    protected void disableActionsRequiringOpenProject() {
        for (ProjectAction action : fActions.values()) {
            // Only actions flagged requiresOpenProject are touched; the others keep their state.
            if (action.requiresOpenProject()) {
                action.setEnabled(false);
            }
        }
    }

    /**
     * Enables them unconditionally; states saved by disableChangeActionsWhileRunning are not
     * consulted.
     */
    protected void enableActionsRequiringOpenProject() {
        for (ProjectAction action : fActions.values()) {
            if (action.requiresOpenProject()) {
                action.setEnabled(true);
            }
        }
    }
}

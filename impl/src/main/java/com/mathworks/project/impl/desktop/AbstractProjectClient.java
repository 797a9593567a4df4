/*
 * Provides a desktop client panel that switches among three layouts: no-project mode (toolbar plus
 * a link to the new-or-open dialog), loading mode (toolbar plus a busy animation) and project mode
 * (toolbar plus the content pane). A load runs as switchToLoadingMode followed by loadingFinished
 * or loadingFailed. fLoading is set across that span so setContentPane only stores the pane until
 * loading ends. Layout and title changes run on the event dispatch thread. Subclasses supply the
 * toolbar and enable or disable the actions that need an open project.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.matlab.api.explorer.Status;
import com.mathworks.mlservices.MatlabDesktopServices;
import com.mathworks.mlwidgets.explorer.util.PrefUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.NewOrOpenDialog;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.widgets.BusyAffordance;
import com.mathworks.widgets.HyperlinkTextLabel;
import com.mathworks.widgets.WorkMonitor;
import com.mathworks.widgets.desk.DTClientAdapter;
import com.mathworks.widgets.desk.DTClientBase;
import com.mathworks.widgets.desk.DTClientEvent;
import com.mathworks.widgets.desk.DTClientProperty;
import com.mathworks.widgets.desk.DTMenuMergeTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractProjectClient extends DTClientBase implements ProjectClient {

    /**
     * Blank panel if no client has been set with {@link #setContentPane(java.awt.Component)}.
     */
    private Component fContentPane;

    /**
     * True from switchToLoadingMode until loadingFinished or loadingFailed clears it on the event
     * thread.
     */
    private boolean fLoading;

    /**
     * Currently constructed toolbar.
     */
    private JComponent fToolbarComponent;
    /**
     * Whether the toolbar needs to have space around it.
     */
    private boolean fToolbarNeedsPadding;

    /**
     * Null means no project is shown; it is set in loadingFinished and cleared by projectClosed or
     * when the client closes.
     */
    private Project fProject;

    private final String fDefaultTitle;
    private final HyperlinkTextLabel fNoProjectLoadedLink;
    /**
     * Tracks tasks started through monitor; its change listener switches the wait cursor on and
     * off.
     */
    private final WorkMonitor fWorkMonitor;
    private final BusyAffordance fBusyAffordance;
    /**
     * Help menu inserted by the last setMenuBar call, kept so the next call can remove it.
     */
    private JMenu fHelpMenu;

    /**
     * Starts with a blank content pane; fProject is still null, so setContentPane only stores it.
     */
    AbstractProjectClient(final String tag, final String title) {
        fDefaultTitle = title;

        setName(tag);
        setClientName(tag);
        setShortTitle(fDefaultTitle);
        setOnTopWhenUndocked(false);

        setLayout(new BorderLayout());
        setContentPane(new MJPanel());

        final String noProjectLabel = BuiltInResources.getString("link.noproject");
        // Clicking the link opens the new-or-open dialog.
        fNoProjectLoadedLink = new HyperlinkTextLabel(noProjectLabel, new HyperlinkTextLabel.HyperlinkHandler() {
            @Override
            public void processHyperlink(String text) {
                NewOrOpenDialog.invoke();
            }
        }, false, "link.noproject.innerComponent", noProjectLabel);
        fNoProjectLoadedLink.getComponent().setName("link.noproject");

        fWorkMonitor = new WorkMonitor();
        fBusyAffordance = new BusyAffordance(BusyAffordance.AffordanceSize.SIZE_32x32,
                                             BuiltInResources.getString("progress.loading"));

        fWorkMonitor.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (fWorkMonitor.shouldUseWaitCursor()) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                } else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        PrefUtils.manageTextColor(this);
        PrefUtils.manageFonts(this, null);

        // On close, the current project is closed only if this client is the current one, but the
        // project reference is always dropped.
        MatlabDesktopServices.getDesktop().addClientListener(this, new DTClientAdapter() {
            public void clientClosing(DTClientEvent dtClientEvent) {
                if (ProjectGUI.getInstance().isCurrentClient(AbstractProjectClient.this)) {
                    ProjectGUI.getInstance().closeCurrentProject();
                }

                fProject = null;
            }
        });
    }

    public void projectClosed() {
        fProject = null;
    }

    /**
     * The built-in clients build their whole view in their constructors, so there is nothing left
     * to assemble; custom clients may override.
     */
    public void assemble() {
    }

    /**
     * Rebuilds right away only when a project is shown and no load is in progress; otherwise the
     * stored pane is picked up by the next rebuildInProjectMode.
     */
    protected void setContentPane(final Component component) {
        fContentPane = component;

        if (!fLoading && fProject != null) {
            rebuildInProjectMode();
        }
    }

    public JComponent getComponent() {
        return AbstractProjectClient.this;
    }

    public Project getProject() {
        return fProject;
    }

    public String getTitle() {
        return (String)getClientProperty(DTClientProperty.TITLE);
    }

    /**
     * With padding the rows are 2dlu, p, 2dlu, p, grow, so the toolbar sits at row 2 across
     * columns 2–3 and the link at row 4. Without padding the toolbar spans all four columns of row
     * 1 and the link sits at row 3.
     */
    protected void switchToNoProjectMode() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Refreshes the toolbar first so that fToolbarComponent is current before it is
                // added.
                updateToolbar();
                disableActionsRequiringOpenProject();

                removeAll();

                setLayout(new FormLayout("2dlu, 2dlu, fill:d:grow, 2dlu",
                                         (fToolbarNeedsPadding ? "2dlu, " : "") +
                                             "p, 2dlu, p, 3dlu:grow"));

                final CellConstraints cc = new CellConstraints();
                add(fToolbarComponent, fToolbarNeedsPadding ? cc.xyw(2, 2, 2) : cc.xyw(1, 1, 4));

                // The link is shown only when at least one plugin target is registered.
                if (!PluginManager.getTargets().isEmpty()) {
                    add(fNoProjectLoadedLink.getComponent(), cc.xy(3, fToolbarNeedsPadding ? 4 : 3));
                }

                // Stops the busy animation in case this follows loading mode.
                fBusyAffordance.stop();

                updateTitle();
                revalidate();
                repaint();
            }
        });
    }

    /**
     * fLoading is set on the caller's thread before dispatching, so setContentPane calls made
     * during the load do not rebuild.
     */
    public void switchToLoadingMode() {
        fLoading = true;

        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                //Remove the current toolbar from everywhere before adding it back again
                disableActionsRequiringOpenProject();
                removeAll();
                updateToolbar();

                // The last row is a fixed pixel height equal to the toolbar's preferred height;
                // the busy animation goes in row 4 with padding or row 3 without.
                setLayout(new FormLayout("2dlu, fill:d:grow, 2dlu",
                                         (fToolbarNeedsPadding ? "2dlu, " : "") + "p, 2dlu, fill:d:grow, 4dlu, " +
                                         fToolbarComponent.getPreferredSize().getHeight() + "px"));
                final CellConstraints cc = new CellConstraints();
                add(fToolbarComponent,
                    fToolbarNeedsPadding ? cc.xy(2, 2) : cc.xyw(1, 1, 3));
                add(fBusyAffordance.getComponent(), cc.xy(2, fToolbarNeedsPadding ? 4 : 3));

                fBusyAffordance.start();

                revalidate();
                repaint();
            }
        });
    }

    public void loadingFinished(final Project project) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // The project is stored before the toolbar is rebuilt and the title is updated,
                // since both depend on it.
                fProject = project;

                updateToolbar();
                enableActionsRequiringOpenProject();
                rebuildInProjectMode();

                // The window title is refreshed whenever the configuration reports a change to
                // "@project-window-title".
                project.getConfiguration().addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        if (e.getPropertyName().equals("@project-window-title")) {
                            updateTitle();
                        }
                    }
                });

                updateTitle();

                // Cleared only after the project layout is built, so earlier setContentPane calls
                // never rebuild halfway through.
                fLoading = false;
            }
        });
    }

    protected void projectTypeChanged() {
        updateTitle();
    }

    protected abstract void disableActionsRequiringOpenProject();

    protected abstract void enableActionsRequiringOpenProject();

    /**
     * The content pane spans all three columns at row 4 with padding or row 3 without, and the
     * toolbar sits above it in the same row scheme as the other modes.
     */
    private void rebuildInProjectMode() {
        removeAll();

        // Layout for toolbar and content pane.
        setLayout(new FormLayout("2dlu, fill:d:grow, 2dlu",
                                  (fToolbarNeedsPadding ? "2dlu, " : "") +
                                  "p, 2dlu, fill:d:grow"));

        final CellConstraints cc = new CellConstraints();
        add(fContentPane, cc.xyw(1, fToolbarNeedsPadding ? 4 : 3, 3));

        // Toolbar
        add(fToolbarComponent, fToolbarNeedsPadding ? cc.xy(2, 2) : cc.xyw(1, 1, 3));

        fBusyAffordance.stop();

        revalidate();
        repaint();
    }

    /**
     * If a project is still held (a later load failed), its view and actions are restored;
     * otherwise no-project mode is shown.
     */
    public void loadingFailed() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                if (fProject == null) {
                    switchToNoProjectMode();
                } else {
                    enableActionsRequiringOpenProject();
                    rebuildInProjectMode();
                }

                fLoading = false;
            }
        });
    }

    protected abstract void updateToolbar();

    /**
     * Rebuilds only when an existing toolbar is replaced while a project is open; the first call,
     * or a call with no project, just stores the values.
     */
    protected void setToolbarComponent(final JComponent toolbarComponent,
                                       final boolean needsPadding) {
        final boolean rebuild = (fToolbarComponent != null) && (getProject() != null);

        fToolbarComponent = toolbarComponent;
        fToolbarNeedsPadding = needsPadding;

        if (rebuild) {
            rebuildInProjectMode();
        }
    }

    /**
     * Returns the first file set of the project's target that has exactly two hierarchy levels, or
     * null when there is no project or no such set.
     */
    protected FileSetDefinition getHierarchicalFileSet() {
        if (fProject == null) {
            return null;
        }

        Target target = fProject.getConfiguration().getTarget();

        for (FileSetDefinition def : target.getFileSets()) {
            if (def.getHierarchyLevels() == 2) {
                return def;
            }
        }

        return null;
    }

    /**
     * Starts a work-monitor task that finishes when the status completes or is cancelled, so the
     * cursor listener tracks it.
     */
    public void monitor(final Status status) {
        final WorkMonitor.Task task = fWorkMonitor.startTask("", true);
        status.addCompletionOrCancellationRunnable(new Runnable() {
            public void run() {
                task.finished();
            }
        });
    }

    /**
     * Title precedence: the configuration's window title, then the target name, then the default
     * title when no project is loaded.
     */
    public void updateTitle() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                if (fProject == null) {
                    setTitle(fDefaultTitle);
                    setShortTitle(fDefaultTitle);
                } else {
                    String windowTitle = fProject.getConfiguration().getProjectWindowTitle();

                    if (windowTitle != null) {
                        setTitle(windowTitle);
                        setShortTitle(windowTitle);
                    } else {
                        Target target = fProject.getConfiguration().getTarget();
                        setTitle(target.getName());
                        setShortTitle(target.getName());
                    }
                }
            }
        });
    }

    public JComponent getToolbarComponent() {
        return fToolbarComponent;
    }

    /**
     * Builds a new help menu on each call and places it at index 0, after removing the menu added
     * by the previous call.
     */
    protected void setMenuBar(final JMenuBar menuBar) {
        final JMenu helpMenu = new JMenu();
        DTMenuMergeTag.HELP.setTag(helpMenu);
        final MJAbstractAction help = new HelpAction(helpMenu);
        DTMenuMergeTag.NEW.setTag(help);
        help.setName(BuiltInResources.getString("action.help"));
        helpMenu.add(help);

        // The help menu goes first at index 0 before the bar is handed to the desktop, in place
        // of the one an earlier call added.
        if (fHelpMenu != null) {
            menuBar.remove(fHelpMenu);
        }
        fHelpMenu = helpMenu;
        menuBar.add(helpMenu, 0);
        super.setMenuBar(menuBar);
    }

}

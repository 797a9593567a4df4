/*
 * Runs the desktop user interface for deployment projects through one shared instance. It picks
 * and caches a client panel for each target, swaps the desktop over to it, and loads or creates
 * projects on background daemon threads. Opening a project resolves the file's target and lets a
 * converter or the target's own opener take over. Otherwise it switches clients synchronously on
 * the event dispatch thread, loads the project off that thread, and reports loading, success or
 * failure back to the client on the event thread. The current client, project and process live in
 * fields shared by both kinds of thread.
 */
package com.mathworks.project.impl;

import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.mlservices.MatlabDesktopServices;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidFormatException;
import com.mathworks.project.api.ProjectApi;
import com.mathworks.project.api.UnavailableTargetException;
import com.mathworks.project.impl.desktop.BasicProjectClient;
import com.mathworks.project.impl.desktop.ProjectClient;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.SaveErrorHandler;
import com.mathworks.project.impl.model.Target;
import com.mathworks.util.Converter;
import com.mathworks.util.Holder;
import com.mathworks.util.Log;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.widgets.Dialogs;
import com.mathworks.widgets.desk.DTLocation;
import com.mathworks.widgets.desk.DTUnableToOpenException;
import com.mathworks.widgets.desk.Desktop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class ProjectGUI {
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static final ProjectGUI INSTANCE = new ProjectGUI();

    public static ProjectGUI getInstance() {
        return INSTANCE;
    }

    /**
     * Fallback supplier that confirmCloseIfActive asks for a running process when fCurrentProcess
     * is null. closeProjectAndClient resets it to null.
     */
    private static ReturnRunnable<DeploymentProcess> sCurrentProcessSource;

    private static boolean sInitialized;

    /**
     * One-time start-up before the first dialog: loads the plugins, installs the project API and
     * reads the recent project list. Later calls do nothing.
     */
    public static synchronized void init() {
        if (!sInitialized) {
            ProjectManager.init();
            sInitialized = true;
        }
    }

    /**
     * Asks for the client with restoring enabled, so a missing client first triggers
     * restoreLastOpenProject. The exception is thrown only when that still leaves no client.
     */
    public static ProjectClient getClientOrError() throws DTUnableToOpenException {
        ProjectClient projectClient = getInstance().getClient(true);
        if (projectClient == null) {
            throw new DTUnableToOpenException();
        }
        return projectClient;
    }
    
    /**
     * Tries to re-open the last opened project on demand, if we haven't already. Unlike what the
     * name suggests, does not <b>unconditionally</b> reopen the project.
     */
    public void restoreLastOpenProject() {
        // The file is checked for existence here and then opened with failSilently set to true. A
        // stale preference therefore neither shows an error nor removes the file from the recent
        // list.
        File file = ProjectPrefs.getLastOpenProject();

        if (file != null && file.exists()) {
            open(file, true);
        }        
    }
    
    /**
     * Package-visible and only read by showClient. While it is null, a newly added client always
     * goes to its default location.
     */
    DTLocation fLastLocation;

    private ProjectClient fCurrentClient;
    /**
     * Volatile because the loader threads started by open and createAndOpen write it, while
     * event-thread code reads it.
     */
    private volatile Project fCurrentProject;
    /**
     * Set explicitly through setCurrentProcess. A non-null value makes confirmCloseIfActive ask
     * before another project replaces the current one.
     */
    private DeploymentProcess fCurrentProcess;
    
    /**
     * Cache holding one client instance per client class, filled lazily by getClientForTarget.
     * Targets that name the same class share one panel.
     */
    final Map<Class<?>, ProjectClient> fClientsByClass = new HashMap<Class<?>, ProjectClient>();

    /**
     * Handed to ProjectManager.closeAndOpen and closeAndCreate so the client in place at call time
     * hears that the old project was closed.
     */
    private final Runnable fUiCloseCallback = new Runnable() {
        public void run() {
            if (fCurrentClient != null) {
                fCurrentClient.projectClosed();
            }
        }
    };
    


    public ProjectClient getCurrentClient() {
        return fCurrentClient;
    }

    /**
     * Get the current client, possibly restoring the last open deployment project. If
     * <code>restoreIfMissing</code> is true and there is currently no client active, this
     * will attempt to load the last-open deployment project from preferences. Use this
     * when clients are not guaranteed to exist (e.g. external entry points.)
     * @param restoreIfMissing whether to attempt restoring a possible client
     * @return the client, or {@code null} if none could be found or restored
     */
    public ProjectClient getClient(boolean restoreIfMissing) {
        // Returns the current client directly when it exists or when restoring is off. A null
        // result therefore means no client is active.
        if (fCurrentClient != null || !restoreIfMissing) {
            return fCurrentClient;
        }
        
        // The client switch inside open runs synchronously before the background load starts, so
        // fCurrentClient can already be set here while the project is still loading. It stays null
        // if the target has its own opener or the switch was refused.
        restoreLastOpenProject();
        
        return fCurrentClient;
    }

    public Project getCurrentProject() {
        return fCurrentProject;
    }

    public DeploymentProcess getCurrentProcess() {
        return fCurrentProcess;
    }

    public void setCurrentProcess(@Nullable DeploymentProcess process) {
        fCurrentProcess = process;
    }

    public void open(String file) {
        open(new File(file));
    }

    public void open(File projectFile) {
        open(projectFile, false);
    }

    /**
     * Open an existing project.
     * @param projectFile the actual file location of the project to open.
     * @param failSilently whether to fail silently
     */
    public void open(File projectFile, boolean failSilently) {
        open(projectFile, null, failSilently, false, null);
    }

    public void openSpecifically(File projectFile, Target targetHint) {
        openSpecifically(projectFile, targetHint, false);
    }

    public void openSpecifically(File projectFile, Target targetHint, boolean failSilently) {
        open(projectFile, null, failSilently, true, targetHint);
    }

    /**
     * Open an existing project.
     * 
     * @param projectFile
     *            the actual file location of the project to open.
     * @param targetConverter
     *            A converter, most often a custom converter registered by an
     *            embedded DeployTool instance, that can ensure that the right
     *            target is selected depending on key. Can be {@code null}.
     * @param failSilently
     *            whether to fail silently
     * @param specific
     *            whether the project open request is intended to be specifically
     *            opened in the MATLAB Compiler GUI (in the case of the plugin
     *            wrapping main DeployTool)
     * @param targetHint
     *            A hint to the intended target to customize the behavior of the
     *            Compiler GUI
     */
    public void open(File projectFile, Converter<String, Target> targetConverter, boolean failSilently, boolean specific, Target targetHint) {
        open(projectFile, targetConverter, failSilently, specific, targetHint, null);
    }

    /**
     * @param postLoadAction
     *            Customization hook to provide custom behavior after the
     *            project has loaded and the client has been updated.
     */
    public void open(final File projectFile, Converter<String, Target> targetConverter,
    		final boolean failSilently, boolean specific, Target targetHint, final Runnable postLoadAction)
	{
        final Project oldProject = fCurrentProject;

        // The target is looked up from the file. A converter can replace it by key, but only when
        // the converter returns a non-null target.
        Target target = ProjectManager.getTarget(projectFile);

        if (targetConverter != null && target != null) {
            Target newTarget = targetConverter.convert(target.getKey());

            if (newTarget != null) {
                target = newTarget;
            }
        }

        if (target == null) {
            // An unknown target is reported even when failSilently is true, because this check
            // runs before the silent-failure handling in the loader thread.
            showErrorMessageLater("error.badproject", "error.badproject.title", projectFile.getName());
            return;
        }

        // A target with its own opener receives the whole request as an OpenRequest. In that case
        // no client switch and no loading happen here.
        if (target.getOpener() != null) {
            target.getOpener().run(new OpenRequest(projectFile, targetHint, specific));
            return;
        }

        // Stops when the user declines to cancel an active process or the current client refuses
        // to close. Nothing has been loaded or changed at that point.
        if (!changeClientForTarget(target)) return;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Every early return or caught exception below sets this flag, so the finally
                // block can tell the client that loading failed.
                boolean failed = false;
                try {
                    /* Only perform error handling if we're not open-silently. It won't make
                     * any sense to complain that a file doesn't exist or isn't valid if we're
                     * trying to reopen a file that could have been deleted or overwritten
                     * from outside the GUI.
                     * 
                     * If we're trying open a non-existing file, remove it from the recent project
                     * list.
                     */
                    if (!projectFile.exists()) {
                        failed = true;
                        if (!failSilently) {
                            // The stale entry is dropped from the recent list only when the
                            // failure is allowed to be visible. A silent open of a missing file
                            // leaves the list unchanged.
                            ProjectManager.removeRecentProject(projectFile);
                            showErrorMessageLater("error.nonexistent", "error.nonexistent.title", projectFile.getName());
                        }

                        return;
                    }

                    // The confirmation dialog runs through invokeAndWait, so this loader thread
                    // blocks until the user answers. Declining counts as a failed load.
                    if (ProjectManager.isUnsupportedProjectVersion(projectFile) && !confirmUnsupportedVersion(projectFile)) {
                        failed = true;
                        return;
                    }
                    
                    boolean convert = false;

                    // Nonstandard formats need the user's consent to be converted. When
                    // DeployToolTestUtils.isUsingSimpleFileDialogs() is true, no prompt is shown
                    // and convert stays false.
                    if (ProjectApi.getInstance().isNonStandardProjectFormat(projectFile) && !DeployToolTestUtils.isUsingSimpleFileDialogs()) {
                        if (!confirmConversion(projectFile)) {
                            failed = true;
                            return;
                        }

                        convert = true;
                    }

                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            fCurrentClient.switchToLoadingMode();
                        }
                    });

                    // Closes the previous project captured before the client switch and opens the
                    // new one. The close callback notifies the client.
                    Project project = ProjectManager.closeAndOpen(oldProject, fUiCloseCallback, projectFile);

                    if (convert) {
                        // Saves right after loading so the converted format is written back to
                        // disk at once.
                        ProjectManager.forceSave(project);
                    }

                    ProjectManager.addRecentProject(projectFile);
                    ProjectPrefs.setLastOpenProject(projectFile);

                    // Assigned before the event-thread runnable below is queued, because that
                    // runnable reads fCurrentProject to attach the save error handler.
                    fCurrentProject = project;

                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            // The local project is passed in, so the client receives exactly the
                            // project loaded by this thread.
                            fCurrentClient.loadingFinished(project);

                            ProjectManager.setSaveErrorHandler(fCurrentProject, createPopupSaveErrorHandler());

                            if (postLoadAction != null) {
                                postLoadAction.run();
                            }
                        }
                    });
                } catch (IOException e) {
                    failed = true;
                    if (!failSilently) {
                        Log.logException(e);
                        showErrorMessageLater("error.badproject", "error.badproject.title",
                            projectFile.getName());
                    }
                } catch (InvalidFormatException e) {
                    failed = true;
                    if (!failSilently) {
                        Log.logException(e);
                        showErrorMessageLater("error.badproject", "error.badproject.title",
                            projectFile.getName());
                    }
                } catch (UnavailableTargetException e) {
                    failed = true;
                    if (!failSilently) {
                        Log.logException(e);
                        showErrorMessageLater("error.badtarget", "error.badtarget.title", projectFile.getName());
                    }
                } finally {
                    // Runs for both returns and caught exceptions. Other unchecked exceptions
                    // escape without setting failed, so they do not produce this callback.
                    if (failed) {
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                            public void run() {
                                fCurrentClient.loadingFailed();
                            }
                        });
                    }
                }
            }
        });

        // Daemon loader threads do not keep the JVM alive. The name carries the file name for
        // easier identification.
        thread.setName("Project load for " + projectFile.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void createAndOpen(File file, Target target) {
        createAndOpen(file, target, null);
    }

    public void createAndOpen(final File file, final Target target, @Nullable final ParameterRunnable<Project> postCreationStep) {
        final Project oldProject = fCurrentProject;

        // Unlike open, there is no target lookup or opener delegation here. The given target
        // directly picks the client.
        if (!changeClientForTarget(target)) {
            return;
        }

        // Called on the caller's thread right after the synchronous client switch, before the
        // creation thread starts.
        fCurrentClient.switchToLoadingMode();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Creates any missing parent directories before the project file is created inside
                // them.
                file.getParentFile().mkdirs();

                final Project project = ProjectManager.closeAndCreate(oldProject, fUiCloseCallback, file, target);

                fCurrentProject = project;

                if (postCreationStep != null) {
                    // The post-creation step runs on this background thread, not the event thread,
                    // and before the file is added to the recent list.
                    postCreationStep.run(fCurrentProject);
                }

                ProjectManager.addRecentProject(file);
                ProjectPrefs.setLastOpenProject(file);

                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        // A null project after closeAndCreate is treated as a failed creation, and
                        // the client is told so.
                        if (fCurrentProject != null) {
                            fCurrentClient.loadingFinished(project);
                        } else {
                            fCurrentClient.loadingFailed();
                        }
                    }
                });
            }
        });

        thread.setName("Project creation for " + file);
        thread.setDaemon(true);
        thread.start();
    }

    public void showClient() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                Desktop desktop = MatlabDesktopServices.getDesktop();

                // Clients are matched by name. An already registered client is only brought to the
                // front, and its location stays as it is.
                if (desktop.hasClient(fCurrentClient.getName())) {
                    MatlabDesktopServices.getDesktop().showClient(fCurrentClient.getName());
                } else {
                    // Reuses fLastLocation only when it exists and the default location is docked.
                    // For example, with a floating default the default always wins, and with a
                    // docked default and a remembered location, the remembered one is used.
                    DTLocation location = fLastLocation == null || !fCurrentClient.getDefaultLocation().isDocked()
                        ? fCurrentClient.getDefaultLocation() : fLastLocation;

                    desktop.addClient(fCurrentClient.getComponent(), fCurrentClient.getTitle(), true, location, true);
                }
            }
        });
    }

    public boolean isCurrentClient(ProjectClient client) {
        return fCurrentClient == client;
    }

    public void closeProjectAndClient() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Closes the project first, then removes the client. Both run inside one
                // event-thread task, so no other event work runs between the two steps.
                if (fCurrentProject != null) {
                    closeCurrentProject();
                }

                if (fCurrentClient != null) {
                    MLDesktop.getInstance().closeClient(fCurrentClient.getComponent());
                    MLDesktop.getInstance().removeClient(fCurrentClient.getComponent());

                    FileAndEntityActions.uninstallActionManager();

                    fCurrentClient = null;
                    // Clearing the process source here is allowed because setCurrentProcessSource
                    // requires the event thread, and this runnable runs there.
                    setCurrentProcessSource(null);
                }
            }
        });
    }

    public void closeCurrentProject() {
        if (fCurrentProject != null) {
            // The project is closed on the calling thread, and the field is cleared so later open
            // calls pass null as the old project.
            ProjectManager.close(fCurrentProject, false);
            fCurrentProject = null;
        }

        // The client notification is sent to the event thread separately, so it may arrive after
        // this method returns.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                if (fCurrentClient != null) {
                    fCurrentClient.projectClosed();
                }
            }
        });
    }

    private boolean changeClientForTarget(final Target target) {
        final ProjectClient previousClient = fCurrentClient;
        // A one-element array lets the anonymous runnable hand its result back. It stays false
        // when the user or the client blocks the switch.
        final Boolean[] result = {false};

        Runnable runnable = new Runnable() {
            public void run() {
                // The active-process check comes first. If the user agrees, the running process is
                // cancelled even when canClose then refuses.
                if (!confirmCloseIfActive() || (fCurrentClient != null && !fCurrentClient.canClose())) {
                    return;
                }

                ProjectClient client = getClientForTarget(target);

                // The old client is closed and removed from the desktop only when a different
                // client class is needed. The action manager is installed only for the new client.
                if (client != fCurrentClient) {
                    if (fCurrentClient != null) {
                        MLDesktop.getInstance().closeClient(fCurrentClient.getComponent());
                        MLDesktop.getInstance().removeClient(fCurrentClient.getComponent());
                    }

                    fCurrentClient = client;

                    FileAndEntityActions.installActionManager();
                }

                // Runs even when the same client stays, so the existing panel is brought to the
                // front.
                showClient();

                result[0] = true;
            }
        };

        // The result must be known before returning, so work already on the event thread runs
        // inline and other callers wait with invokeAndWait.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException e) {
                // Interruption or a failure inside the runnable surfaces to the caller as an
                // unchecked IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        return result[0];
    }

    private ProjectClient getClientForTarget(@Nullable Target target) {
        // A target that names no client class, or a null target, gets BasicProjectClient.
        Class<?> clientClass = BasicProjectClient.class;

        if (target != null && target.getClientClassName() != null) {
            try {
                // The class is loaded by name. A class that cannot be found becomes an
                // IllegalStateException instead of falling back to the basic client.
                clientClass = Class.forName(target.getClientClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        ProjectClient client = fClientsByClass.get(clientClass);

        if (client == null) {
            try {
                // Requires an accessible no-argument constructor. Failures are rethrown as
                // IllegalStateException, and the client is then not cached.
                client = (ProjectClient) clientClass.newInstance();

                final ProjectClient newClient = client;
                final Class<?> newClientClass = clientClass;
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        // Assembly and location setup are handed to the event thread through
                        // MJUtilities.runOnEventDispatchThread, while the client is cached right
                        // away below.
                        newClient.assemble();

                        //
                        // If we assembled a project client with a custom implementation - check if it wants to set the default location.
                        // Otherwise set it to the default static "MATLAB Deployment App"
                        //
                        Method method;
                        try {
                            // getMethod finds only public methods, including inherited ones. The
                            // result is cast to String, so the method must return a String.
                            method = newClientClass.getMethod("getCustomizedDefaultLocation");
                        } catch (NoSuchMethodException e) {
                            method = null;
                        }

                        if (method != null) {
                            try {
                                newClient.getDefaultLocation().setLocationString((String)method.invoke(newClient));
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            } catch (InvocationTargetException e) {
                                throw new IllegalStateException(e);
                            }
                        } else {
                            // Clients without the customization method all share this fixed
                            // location string.
                            newClient.getDefaultLocation().setLocationString("MATLAB Deployment App");
                        }
                    }
                });
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);

            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            }

            // Cached by the resolved class, so later targets with the same class reuse this
            // instance and skip assembly.
            fClientsByClass.put(clientClass, client);
        }

        return client;
    }

    private boolean confirmConversion(final File projectFile) {
        final Holder result = new Holder();
        // Starts as CANCEL_OPTION, so anything other than an explicit OK answer from the dialog
        // counts as refusal.
        result.set(JOptionPane.CANCEL_OPTION);

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result.set(Dialogs.showOptionalConfirmDialog(fCurrentClient.getComponent(),
                        MessageFormat.format(BuiltInResources.getString("warning.conversion"), projectFile.getName()),
                        BuiltInResources.getString("warning.conversion.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                        "DeployToolConfirmProjectConversionOnLoad", JOptionPane.OK_OPTION, true));
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // True only for OK_OPTION, which lets open continue and mark the project for conversion.
        return (Integer)result.get() == JOptionPane.OK_OPTION;
    }

    /**
     * Queued with invokeLater and not awaited, so loader threads can report errors and go on to
     * their finally block without blocking.
     */
    private static void showErrorMessageLater(final String messageKey, final String titleKey, final String ... formatArguments) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The variable arguments are cast to Object[] so they fill the pattern
                // placeholders, for example the file name in {0}.
                MJOptionPane.showMessageDialog(MLDesktop.getInstance().getMainFrame(),
                    MessageFormat.format(BuiltInResources.getString(messageKey), (Object[])formatArguments),
                    BuiltInResources.getString(titleKey), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private static boolean confirmUnsupportedVersion(final File projectFile) {
        final Holder result = new Holder();

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    String message = MessageFormat.format(BuiltInResources.getString("warning.unsupportedVersion"), projectFile.getName());
                    Object[] options = {BuiltInResources.getString("button.overwrite"), BuiltInResources.getString("button.cancel")};
                    // With DEFAULT_OPTION and custom options, showOptionDialog returns the index
                    // of the pressed button: 0 for overwrite, 1 for cancel, -1 when closed. Cancel
                    // is the initial selection.
                    result.set(JOptionPane.showOptionDialog(MLDesktop.getInstance().getMainFrame(),
                            message, BuiltInResources.getString("warning.unsupportedVersion.title"),
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]));
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // OK_OPTION equals 0, so only the first button, overwrite, returns true. Cancel (1) and
        // closing the dialog (-1) both decline.
        return (Integer)result.get() == JOptionPane.OK_OPTION;
    }


    private boolean confirmCloseIfActive() {
        // The explicitly set process takes priority. The static source is asked only when none was
        // set.
        DeploymentProcess process = fCurrentProcess;

        if (process == null && sCurrentProcessSource != null) {
            process = sCurrentProcessSource.run();
        }

        // Nothing needs confirming without both an open project and an active process, so the
        // switch may go ahead.
        if (fCurrentProject == null || process == null) return true;

        // Modal dialog on the current client's panel. This runs inside changeClientForTarget's
        // runnable, so it is on the event thread.
        boolean confirmed = MJOptionPane.showConfirmDialog(
            fCurrentClient.getComponent(),
            MessageFormat.format(BuiltInResources.getString("warning.closeproject.active"), fCurrentProject.getFile().getName()),
            BuiltInResources.getString("warning.closeproject.active.title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;

        if (confirmed) {
            // Confirmation cancels the running process before the caller replaces the project or
            // client.
            process.cancel();
        }

        return confirmed;
    }

    /**
     * The handler looks up the current client at event time, not at creation time. A client
     * implementing SaveErrorHandler handles failures itself, and otherwise the error is logged and
     * shown in a popup.
     */
    public static SaveErrorHandler createPopupSaveErrorHandler() {
        return new SaveErrorHandler() {
            public void saveFailed(final Project project, final IOException ioException) {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        ProjectClient currentClient = ProjectGUI.getInstance().getCurrentClient();

                        if (currentClient != null && currentClient instanceof SaveErrorHandler) {
                            ((SaveErrorHandler)currentClient).saveFailed(project, ioException);
                        } else {
                            Log.logException(ioException);

                            MJOptionPane.showMessageDialog(MLDesktop.getInstance().getMainFrame(),
                                MessageFormat.format(BuiltInResources.getString("error.savefailed"), project.getConfiguration().getFile().getName()),
                                BuiltInResources.getString("error.savefailed.title"),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }

            // Success is only forwarded to a client that implements SaveErrorHandler. Otherwise
            // nothing happens.
            public void saveSuccessful(final Project project) {
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    public void run() {
                        ProjectClient currentClient = ProjectGUI.getInstance().getCurrentClient();

                        if (currentClient != null && currentClient instanceof SaveErrorHandler) {
                            ((SaveErrorHandler) currentClient).saveSuccessful(project);
                        }
                    }
                });
            }
        };
    }

    /**
     * Must be called on the event thread, as the assertion below enforces.
     */
    public static void setCurrentProcessSource(ReturnRunnable<DeploymentProcess> source) {
        MJUtilities.assertEventDispatchThread();
        ProjectGUI.sCurrentProcessSource = source;
    }

    /**
     * OpenRequest instances describe a request to open a deployment project. They are passed to
     * the opener of a target.
     */
    public static final class OpenRequest {
        private final Target fTargetHint;
        private final File fFile;
        private final boolean fSpecific;

        /**
         * Private, so only open builds requests, and only when a target supplies its own opener.
         */
        private OpenRequest(File file, Target targetHint, boolean specific) {
            fTargetHint = targetHint;
            fFile = file;
            fSpecific = specific;
        }

        /**
         * A hint to the type of target that is being opened. It is not guaranteed that the intended
         * target is of this type.
         * @return a hint to the target of this type.
         */
        public Target getTargetHint() {
            return fTargetHint;
        }

        /**
         * @return the file requested to open
         */
        public File getFile() {
            return fFile;
        }

        /**
         * @return whether the open request is specifically requested to be handled by Compiler in the case
         * of embedded Compiler (MCC opening in the plugin)
         */
        public boolean isProjectGuiSpecific() {
            return fSpecific;
        }
    }
}

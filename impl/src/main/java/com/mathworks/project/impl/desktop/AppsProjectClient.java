/*
 * Builds the desktop client used to package an app from a project. The constructor creates a
 * toolbar label, three sub-panels (file manager, authoring, action) and an empty content pane.
 * When a project finishes loading, setConfiguration rebinds those panels to it, a listener keeps
 * the output file and icon name tied to the app name parameter, and the panels are laid out under
 * a workflow header on the event dispatch thread. start shows a progress dialog and attaches a
 * monitor that reports the outcome to the action panel. projectClosed tears the panels down, and
 * switchToNoProjectMode swaps in a toolbar-plus-placeholder layout.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlwidgets.explorer.util.ExplicitColorAndFontProvider;
import com.mathworks.mlwidgets.explorer.util.PrefUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.apps.NoProjectPanel;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.logui.BuildProgressDialog;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.IconPicker;
import com.mathworks.project.impl.settingsui.ParamWidgetBinder;
import com.mathworks.project.impl.workflowui.WorkflowHeader;
import com.mathworks.util.RequestFilter;
import com.mathworks.widgets.desk.DTLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Top-level component in apps authoring GUI
 */
public class AppsProjectClient extends AbstractProjectClient implements ExplicitColorAndFontProvider {
    //.mlappinstall file extension added to the App name
    public static final String APPS_FILE_EXTENSION = ".mlappinstall"; //$NON-NLS-1$
    /**
     * Content pane holding the three-panel layout; emptied before each rebuild in loadingFinished
     * and cleared again in projectClosed.
     */
    private MJPanel fPane;
    public static final String NAME = "Package App";//$NON-NLS-1$
    public static final String TITLE = "Package App";//$NON-NLS-1$
    
    /**
     * Panes are added to this header in loadingFinished and removed in projectClosed, so a reload
     * without a close would add them again.
     */
    private final WorkflowHeader fWorkflowHeader = new WorkflowHeader();
    private final MJPanel fToolbarPanel = new MJPanel();
    /**
     * Shows the current project path; setProjectName also switches its border between empty and
     * etched.
     */
    private final MJLabel fCurrentProjectLabel;
    private FileManager fFileManager;
    private AppAuthoringPanel fAuthoringPanel;
    private AppActionPanel fActionPanel;
    /**
     * At most one dialog is kept: startAndShowProgress disposes the previous one before creating
     * another, and disposeBuildProgressDialog resets this to null.
     */
    private BuildProgressDialog fProgressDialog;
    /**
     * Null until the first loadingFinished, so getWidgetBinder returns null before a project has
     * loaded.
     */
    private ParamWidgetBinder fWidgetBinder;
    public AppsProjectClient(){
        super(NAME, TITLE);
        // Columns are a 2dlu margin, a growing column and a 12dlu right margin; rows are 2dlu
        // padding around a growing row.
        fToolbarPanel.setLayout(new FormLayout("2dlu, fill:d:grow, 12dlu", "2dlu, fill:d:grow, 2dlu")); //$NON-NLS-1$ //$NON-NLS-2$
        // Blank text matches the value switchToNoProjectMode sets, which setProjectName shows
        // without a border.
        fCurrentProjectLabel = new MJLabel("  "); //$NON-NLS-1$
        // The label spans columns 1 to 2 and rows 1 to 2, so it covers the left margin and top
        // padding as well.
        fToolbarPanel.add(fCurrentProjectLabel, new CellConstraints().xywh(1, 1, 2, 2));
        
        fFileManager = new FileManager(this);
        fAuthoringPanel = new AppAuthoringPanel(this);
        fActionPanel = new AppActionPanel(this);
        
        fPane = new MJPanel(new BorderLayout());
        setContentPane(fPane);
        PrefUtils.manageBackgroundColor(this);        
    }

    public ParamWidgetBinder getWidgetBinder() {
        return fWidgetBinder;
    }
    /**
     * Disposes the previous binder's widgets before creating a new one, so widgets bound to an
     * earlier project are not left alive; the binder is replaced before the three panels are
     * reconfigured.
     */
    private void setConfiguration(Project project) {
        if (fWidgetBinder != null) {
            fWidgetBinder.disposeWidgets();
        }
        fWidgetBinder = new ParamWidgetBinder(project, true);
        fFileManager.setConfiguration(project);
        fAuthoringPanel.setConfiguration(project);
        fActionPanel.setConfiguration(project);
    }
    
    
    @Override
    public void loadingFinished(final Project project) {
        super.loadingFinished(project);
        setConfiguration(project);
        
        // Keeps the output file and the icon name in step with the app name
        final RequestFilter rename = new RequestFilter(
                new Runnable() {
                    public void run() {
                        String paramAsString = project.getConfiguration().getParamAsString("param.appname"); 
                        // For a project file /work/p/a.prj and app name Foo, the output becomes
                        // /work/p/Foo.mlappinstall, beside the project file.
                        File file = new File(project.getFile().getParentFile(),paramAsString + APPS_FILE_EXTENSION);

                        project.getConfiguration().setParamAsFile("param.output", file);
                        // Reads fWidgetBinder when the runnable runs, so it uses whichever binder
                        // is current then; the cast requires the widget bound to param.icon to be
                        // an IconPicker.
                        IconPicker picker = (IconPicker) fWidgetBinder.get(project.getConfiguration().getTarget().getParam("param.icon"));
                        picker.updateFileName(paramAsString);
                    }
                },500);
        // A new listener is added on each load, bound to the project passed to this call.
        project.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("param.appname")) {
                    rename.request();
                } else if (evt.getPropertyName().equals("file")) {                    
                    setProjectName(evt.getNewValue().toString());
                }
            }
        });
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Clearing first keeps a second load from stacking a second layout inside fPane.
                fPane.removeAll();
                
                // File manager and action panel take their natural width, the authoring panel
                // takes the rest; row 1 holds the header spanning all three columns.
                MJPanel mainPanel = new MJPanel(new FormLayout("fill:d, fill:d:grow, fill:d", "fill:d, fill:d:grow"));
                final CellConstraints cc = new CellConstraints();
                fWorkflowHeader.addPane(BuiltInResources.getString("apps.pickMainFile"),fFileManager.getComponent()); //$NON-NLS-1$
                fWorkflowHeader.addPane(BuiltInResources.getString("apps.describe"), fAuthoringPanel.getComponent()); //$NON-NLS-1$
                fWorkflowHeader.addPane(BuiltInResources.getString("apps.package"), fActionPanel.getComponent()); //$NON-NLS-1$
                mainPanel.add(fWorkflowHeader.getComponent(), cc.xyw(1, 1, 3));
                mainPanel.add(fFileManager.getComponent(), cc.xy(1,2));
                mainPanel.add(fAuthoringPanel.getComponent(), cc.xy(2,2));
                mainPanel.add(fActionPanel.getComponent(), cc.xy(3,2));
                fPane.add(mainPanel, BorderLayout.CENTER);
                // Uses getProject() at run time rather than the project captured by
                // loadingFinished.
                setProjectName(getProject().getFile().getAbsolutePath());
                invalidate();
                repaint();
            }
        });
    }
    
    @Override
    public void loadingFailed() {
        super.loadingFailed();
        // The project can be null after a failed load, in which case the label is left as is.
        if (getProject() != null) {
            setProjectName(getProject().getFile().getAbsolutePath());
        }
    }
    
    
    /**
     * Both hooks are empty; switchToNoProjectMode still calls the disable hook.
     */
    @Override
    protected void disableActionsRequiringOpenProject() {
    }
    @Override
    protected void enableActionsRequiringOpenProject() {
    }
    @Override
    public void projectClosed(){
        // Teardown mirrors loadingFinished: header panes removed, each panel closed, then the
        // content pane emptied and revalidated.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fWorkflowHeader.remove();
                fFileManager.close();
                fAuthoringPanel.close();
                fActionPanel.close();
                fPane.removeAll();
                fPane.revalidate();
            }
        });
        
        // Dialog disposal and teardown are both requested before the superclass handles the close.
        disposeBuildProgressDialog();
        super.projectClosed();
    }
    
    @Override
    protected void updateToolbar() {
        setToolbarComponent(fToolbarPanel, false);
    }

    @Override
    public DTLocation getDefaultLocation() {
        return DTLocation.createExternal(1088, 612);
    }

    @Override
    public void disableChangeActionsWhileRunning(
            DeploymentProcess deploymentProcess) {
        // Nothing 
        
    }

    @Override
    public void start(DeploymentProcess process) {
        startAndShowProgress(process);
    }
    
    /**
     * All steps run on the event dispatch thread in order: mark the process current, clear the old
     * output message, replace any dialog, attach the monitor and only then start, so the monitor
     * is in place for every event.
     */
    private void startAndShowProgress(final DeploymentProcess process) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                ProjectGUI.getInstance().setCurrentProcess(process);
                fActionPanel.resetOutputMessage();
                if (fProgressDialog != null) {
                    fProgressDialog.setVisible(false);
                    fProgressDialog.dispose();
                }
                fProgressDialog = new BuildProgressDialog(AppsProjectClient.this, process);
                fProgressDialog.show();
                process.addMonitor(new DeploymentProcessMonitor() {
                    // Clears the current process set at the start of startAndShowProgress; every
                    // terminal callback calls it.
                    private void end() {
                        ProjectGUI.getInstance().setCurrentProcess(null);
                    }

                    @Override
                    public void subProcessStarted(SubProcessType subType) {
                        // Ignore
                    }

                    @Override
                    public void commandStarted(String command) {
                        // Ignore
                    }

                    @Override
                    public void commandOutput(String message) {
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void commandError(String message) {
                        // Ignore
                    }

                    @Override
                    public void finished() {
                        // Here end runs on the calling thread and the success report is posted to
                        // the event dispatch thread, while failed and canceled report directly and
                        // then call end.
                        end();
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                            public void run() {
                                fActionPanel.reportSuccess();
                            }
                        });
                    }

                    @Override
                    public void failed() {
                        fActionPanel.reportFailure();
                        end();
                    }

                    @Override
                    public void canceled() {
                        fActionPanel.reportCancel();
                        end();
                    }
                    
                });
                process.start();
            }
        });
    }
    

    @Override
    public FileSetEditor getFileSetEditor(String id) {
        return fFileManager.getFileSetEditor(id);
    }

    /**
     * Rebuilds this component itself rather than fPane: the label is blanked so it loses its
     * border, then the toolbar spans columns 1 to 3 of row 1 and the placeholder sits in column 3
     * of row 3.
     */
    @Override
    protected void switchToNoProjectMode() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                setProjectName("  ");
                updateToolbar();
                disableActionsRequiringOpenProject();
                removeAll();
                setLayout(new FormLayout("2dlu, 2dlu, fill:d:grow, 2dlu","p, 2dlu, top:d:grow"));
                final CellConstraints cc = new CellConstraints();
                add(getToolbarComponent(), cc.xyw(1, 1, 3));
                add(NoProjectPanel.getComponent(), cc.xy(3,3));
                updateTitle();
                revalidate();
                repaint();
            }
        });
    }
    
    /**
     * Builds a title bar with the text between two icons: a left arrow or square on the left, a
     * right arrow or square on the right.
     */
    protected static Component createTitleComponent(String title,boolean leftArrowShown, boolean rightArrowShown) {
        MJLabel leftArrow = new MJLabel(BuiltInResources.getIcon("leftArrow.jpg"));
        MJLabel square = new MJLabel(BuiltInResources.getIcon("square.jpg"));
        MJLabel rightArrow = new MJLabel(BuiltInResources.getIcon("rightArrow.jpg"));
        
        final Color bg = new Color(30, 82, 140);

        JLabel label = new MJLabel(title);
        label.setBackground(bg);
        label.setForeground(Color.WHITE);
        label.setOpaque(true);
        JPanel panel = new MJPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(bg);

        panel.add(leftArrowShown? leftArrow : square, BorderLayout.WEST);
        panel.add(label);
        // A fresh square label is created because a Swing component can have only one parent and
        // the first square may already sit on the west side.
        panel.add(rightArrowShown? rightArrow : new MJLabel(BuiltInResources.getIcon("square.jpg")),  BorderLayout.EAST);
        panel.repaint();
        return panel;
    }

    
    public static Component getInstance() {
        return ProjectGUI.getInstance().getClient(true).getComponent();
    }

    /**
     * Forwards the detected platforms, then the product lists, to the authoring panel.
     */
    public void filesChanged(Set<String> platforms, List<String> products, List<String> productNames, List<String> productFiles) {
        fAuthoringPanel.setPlatforms(platforms);
        fAuthoringPanel.setProducts(products, productNames, productFiles);
    }

    public void disposeBuildProgressDialog() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // The null check and reset happen on the event dispatch thread, so repeated calls
                // dispose the dialog only once.
                if (fProgressDialog != null) {
                    fProgressDialog.setVisible(false);
                    fProgressDialog.dispose();
                    fProgressDialog = null;
                }
            }
        });
    }

   
    /**
     * Null is ignored; text that trims to empty, such as "  ", gets an empty border, and any other
     * text, such as /work/p/a.prj, gets a lowered etched border.
     */
    private void setProjectName(String title) {
        if (title == null) {
            return;
        }
        fCurrentProjectLabel.setText(title);
        fCurrentProjectLabel.setBorder(title.trim().isEmpty() ? BorderFactory.createEmptyBorder() : BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        repaint();
    }

    /**
     * While running, the fileset.depfun entry is marked busy and the package button is disabled;
     * passing false reverses both.
     */
    public void depfunIsRunning(boolean running) {
        fFileManager.isBusy("fileset.depfun", running);
        fActionPanel.setPackageButtonEnabled(!running);
    }

}

/*
 * Shows one Swing frame at a time that lets the user browse a configuration's workflow steps in a
 * tree, edit each step's options, run or cancel steps, and watch their output. invoke and close
 * post their work to the event dispatch thread and replace the shared instance when a different
 * project is requested. The constructor builds the layout, creates the options panel or custom
 * widget of every step to size the frame, and hands the tree callbacks for selecting, running,
 * resetting and resizing. Selecting a step swaps in its options panel or custom widget, control
 * bar, skip checkbox state, run button state and output model. Running goes through the tree,
 * which calls back createProcess and setupProcess to bind the process to the model, the project
 * client and the step's log source. Per-step components are cached by step key and released in
 * dispose.
 */
package com.mathworks.project.impl.workflowui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.DebuggingIcon;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJCheckBox;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJHelpButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.InvalidProjectException;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.desktop.HelpAction;
import com.mathworks.project.impl.engine.DeploymentEngine;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.settingsui.ParamSetPanel;
import com.mathworks.project.impl.settingsui.TabbedParamSetPanel;
import com.mathworks.util.Converter;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.BusyAffordance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The workflow dialog shows the step tree on the left and, on the right, the selected step's
 * description, options and output area.
 */
public final class WorkflowDialog {
    // This class is responsible for:
    // * coordinating the tree, selected step, and details.
    // * creating step processes (custom widget or script)
    // * connecting and disconnecting the output area
    // * showing and maintaining the main run button state based on the selection
    // * maintaining the option panels for each step

    private final MJFrame fDialog;
    private final Project fProject;
    private final Configuration fConfiguration;
    /**
     * Options components keyed by step key; filled for every step by instantiateOptionPanels
     * during construction and then reused by selectStep. Custom-widget steps are not stored here.
     */
    private final java.util.Map<String, ProjectComponent> fOptionPanels;
    private final WorkflowTree fTree;
    private final WorkflowModel fModel;
    private final MJPanel fOptionsContainer;
    /**
     * One output model per step key, created on first request, so each step keeps its own log
     * while the user moves between steps.
     */
    private final Map<String, OutputAreaModel> fOutputModelByStepKey;
    /**
     * Control bars keyed by step key; they stay cached after being detached, so reselecting a step
     * shows the same instance.
     */
    private final Map<String, ProjectComponent> fControlBars;
    private final Map<String, WorkflowStepWidget> fCustomWidgets;
    /**
     * Keys of custom widgets whose activate() has run; Set.add returning true limits activation to
     * once until the resetter removes the key.
     */
    private final Set<String> fActivatedCustomWidgets;
    private final OutputArea fOutputArea;
    private final WorkflowSplitPane fSplitPane;
    /**
     * Null until the tree first calls the selector, so handlers check it before use.
     */
    private WorkflowStep fSelectedStep;
    private static WorkflowDialog sInstance;

    /**
     * Raised while selectStep sets the skip checkbox from the configuration, so the item listener
     * does not write that value straight back.
     */
    private boolean fIgnoreItemChange = false;
    private final MJButton fRunButton;
    private final Component fHelpComponent;
    private final MJCheckBox fSkipCheckBox;
    private ActionListener fActionListener;
    private ItemListener fItemListener;
    private MJLabel fStepDescription;
    private final BusyAffordance fBusyAffordance;
    /**
     * Control bar currently shown in fButtons instead of the help and run buttons; null while the
     * standard buttons are shown.
     */
    private ProjectComponent fControlBar;
    /**
     * Custom widget currently mounted in the right side or the options container; null while a
     * plain options panel is shown.
     */
    private WorkflowStepWidget fCustomWidget;
    private final MJPanel fComponent;
    private final MJPanel fButtons;
    private final MJPanel fRightSide;
    private final MJScrollPane fTreeScrollPane;
    /**
     * RUN_STEP_ICON is used when the selected step is itself runnable, RUN_MULTI_STEP_ICON
     * otherwise, such as for a group of steps.
     */
    static final Icon RUN_STEP_ICON = BuiltInResources.getIcon("play_12x12.png");
    static final Icon RUN_MULTI_STEP_ICON = BuiltInResources.getIcon("run_multi_step.png");

    public static WorkflowDialog getInstance(){
        return sInstance;
    }

    public MJFrame getDialog(){
        return fDialog;
    }

    public WorkflowStep getSelectedStep() {
        return fSelectedStep;
    }

    public Configuration getConfiguration(){
        return fConfiguration;
    }

    /**
     * An open dialog for an equal project is reused and brought up again; one for another project
     * is closed first, then a new dialog is built.
     */
    public static void invoke(final Project project) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                if (sInstance!= null && !sInstance.fProject.equals(project)) {
                    close();
                }
                if (sInstance == null) {
                    sInstance = new WorkflowDialog(project);
                }
                sInstance.setVisible(true);
            }
        });
    }

    /**
     * Disposes the shared dialog on the event dispatch thread and clears the reference so the next
     * invoke builds a fresh one.
     */
    public static void close() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                if (sInstance != null) {
                    sInstance.dispose();
                    sInstance = null;
                }
            }
        });

    }

    private WorkflowDialog(final Project project) {
        fComponent = new MJPanel();

        fProject = project;
        fConfiguration = fProject.getConfiguration();
        fModel = new WorkflowModel(fConfiguration);
        fOutputModelByStepKey = new HashMap<String, OutputAreaModel>();
        fControlBars = new HashMap<String, ProjectComponent>();
        fCustomWidgets = new HashMap<String, WorkflowStepWidget>();
        fActivatedCustomWidgets = new HashSet<String>();
        // This panel is handed to the output area; the skip checkbox, busy indicator and fButtons
        // are added to it further down.
        final MJPanel buttonsPanelPh = new MJPanel(new FlowLayout(FlowLayout.TRAILING, 3, 0));
        fOutputArea =  new OutputArea(buttonsPanelPh);


        fDialog = new MJFrame(fConfiguration.getTarget().getName());
        fDialog.setLayout(new BorderLayout(0,0));
        fDialog.add(fComponent);
        // The top-level structure is defined in a form layout.
        fComponent.setLayout(new FormLayout("3dlu, fill:p, 3dlu, fill:d:grow", "3dlu, fill:d:grow"));
        // The constraints object is reused: cell (2,2) takes the tree, (4,2) the right side, and
        // (2,1)/(4,1) in fButtons take help and run.
        CellConstraints constraints = new CellConstraints();

        fOptionsContainer = new MJPanel(new BorderLayout(0,0));
        // This will hold description and output
        // ---------
        // Description
        // Output
        // ---------
        fRightSide = new MJPanel(new BorderLayout(0,0));

        fOptionPanels = new HashMap<String, ProjectComponent>();

        fRunButton = new MJButton(BuiltInResources.getString("button.run"), (DebuggingIcon.PLAY).getIcon());
        fRunButton.setName("RunButton");

        if (PlatformInfo.isMacintosh()) {
            fRunButton.putClientProperty("JButton.buttonType", "roundRect");
        }

        // Clicking runs the selected step unless that step is the one running, in which case the
        // click cancels the current process. The button is disabled after cancel; the model's
        // change listener recomputes its state later.
        fActionListener = new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                if (fModel.getRunningStep() == null || fModel.getRunningStep() != fSelectedStep) {
                    runCurrentStep();
                } else {  // The selected step is running, cancel it
                    fModel.getCurrentProcess().cancel();
                    fRunButton.setEnabled(false);
                }
            }
        };

        fRunButton.addActionListener(fActionListener);

        // On the Mac the standard help button is used and no listener is added here; elsewhere a
        // plain icon button opens the step help.
        if(PlatformInfo.isMacintosh()){
            fHelpComponent = new MJHelpButton();
            fHelpComponent.setName("step.help");
        } else {
            // Fixed 30-pixel width with the button's own preferred height; minimum and maximum
            // match it so the layout cannot stretch or shrink it.
            fHelpComponent = new MJButton(HelpAction.ICON) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(30, (int) super.getPreferredSize().getHeight());
                }
                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
                @Override
                public Dimension getMinimumSize() {
                    return getPreferredSize();
                }
            };
            fHelpComponent.setName("step.help");

            ((MJButton)fHelpComponent).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showStepHelp();
                }
            });
        }

        fSkipCheckBox = new MJCheckBox(BuiltInResources.getString("checkbox.skip"));
        fSkipCheckBox.setName("SkipStepCheckBox");
        fItemListener = new ItemListener() {
            public void itemStateChanged(final ItemEvent ie) {
                if (!fIgnoreItemChange) {
                    // Writes the checkbox value into the configuration for whichever step is
                    // selected when the event arrives.
                    final boolean isSkipped = fSkipCheckBox.isSelected();
                    fConfiguration.setWorkflowStepSkipped(fSelectedStep, isSkipped);

                }
            }
        };
        fSkipCheckBox.addItemListener(fItemListener);

        fBusyAffordance = new BusyAffordance(BusyAffordance.AffordanceSize.SIZE_16x16);

        // Put the skip checkbox and the busy affordance in the output panel.
        buttonsPanelPh.add(fSkipCheckBox);
        buttonsPanelPh.add(fBusyAffordance.getComponent());

        // The growing leading gap pushes help and run to the trailing edge; selectStep rebuilds
        // this same layout when it detaches a control bar.
        fButtons = new MJPanel(new FormLayout("3dlu:grow, fill:d, 3dlu, fill:d", "fill:d"));
        fButtons.add(fHelpComponent, constraints.xy(2,1));
        fButtons.add(fRunButton, constraints.xy(4,1));
        buttonsPanelPh.add(fButtons);


        // JLabels need to restrict the minimum width or they can squeeze the split pane open.
        fStepDescription = new MJLabel("") {
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, (int) super.getMinimumSize().getHeight());
            }
        };
        fStepDescription.setBackground(fDialog.getBackground());
        fStepDescription.setBorder(new EmptyBorder(0,3,0,0));
        final Font f = fStepDescription.getFont();
        // BOLD is a static Font constant reached through the instance.
        fStepDescription.setFont(f.deriveFont(f.BOLD));

        fSplitPane = new WorkflowSplitPane(fOptionsContainer, fOutputArea.getComponent());

        // The tree gets four callbacks: selection calls selectStep, running calls createProcess,
        // reset clears a custom widget, and resize relayouts the frame.
        fTree = new WorkflowTree(fConfiguration, fModel, createSelector(), createRunner(), createResetter(), createResizeHandler());
        fTreeScrollPane = new MJScrollPane(fTree.getComponent());
        fTreeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        fComponent.add(fTreeScrollPane, constraints.xy(2,2));

        // Replaces the left inset set earlier with a 16-pixel gap below the description.
        fStepDescription.setBorder(new EmptyBorder(0,0,16,0));
        fRightSide.add(fStepDescription, BorderLayout.NORTH);
        fRightSide.add(fSplitPane.getComponent(), BorderLayout.CENTER);
        fComponent.add(fRightSide, constraints.xy(4,2));

        // The recursion creates every step's options panel or custom widget now, so the frame can
        // be sized to the largest one. The tree must already exist because its width is used
        // below.
        final Dimension size = instantiateOptionPanels(fConfiguration.getTarget().getWorkflow().getSteps());
        // Size the dialog to fit the largest option panel, within the screen bounds.
        fDialog.setSize((int) Math.min(WindowUtils.getScreenBounds().getWidth(), size.width + fTree.getComponent().getPreferredSize().width + 100),
                (int) Math.min(WindowUtils.getScreenBounds().getHeight(), size.height + 200));
        fDialog.setMinimumSize(new Dimension((int) Math.min(WindowUtils.getScreenBounds().getWidth(), size.width + fTree.getComponent()
                            .getPreferredSize().width + 30), (int) Math.min(WindowUtils.getScreenBounds().getHeight(), size.height + 30)));
        WindowUtils.centerWindowOnScreen(fDialog);

        // Have to regenerate the defaults
        fConfiguration.regenerateDefaults();

        // Any model change, such as a process starting or ending, refreshes the run button and
        // starts or stops the busy indicator according to whether a current process exists.
        fModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                updateRunButton(fSelectedStep == null ? (DebuggingIcon.PLAY).getIcon()
                        : (fSelectedStep.isRunnable() ? RUN_STEP_ICON : RUN_MULTI_STEP_ICON));

                if (fModel.getCurrentProcess() != null) {
                    fBusyAffordance.start();
                } else {
                    fBusyAffordance.stop();
                }
            }
        });
    }

    /**
     * Sets the run button for the selected step: Run with the given icon, or Cancel while the step runs.
     */
    private void updateRunButton(Icon runIcon) {
        // Enabled only for a selected step that the model can run or that is running now. Example:
        // the selected step is running, so the button stays enabled and reads Cancel with no icon.
        fRunButton.setEnabled(fSelectedStep != null &&
                (fModel.isRunnable(fSelectedStep) || fModel.getRunningStep() == fSelectedStep));
        if (fModel.getRunningStep() == fSelectedStep) {
            fRunButton.setText(BuiltInResources.getString("button.cancel"));
            fRunButton.setIcon(null);
        } else {
            fRunButton.setText(BuiltInResources.getString("button.run"));
            fRunButton.setIcon(runIcon);
        }
    }


    /**
     * The process is bound to the selected step and started directly, without going through the
     * tree.
     */
    public void runSecondaryProcess(DeploymentProcess process) {

        setupProcess(process, fSelectedStep);
        process.start();

    }

    public DeploymentProcess getCurrentProcess(){
        return fModel.getCurrentProcess();
    }

    /**
     * Resolves the target's help map path through the plugin manager and opens the topic for the
     * step's help key; does nothing when no step is selected.
     */
    private void showStepHelp(){
        if (fSelectedStep != null) {
            final String helpMap = fConfiguration.getTarget().getHelpMapPath();
            final String resolved = PluginManager.resolveHelpMapPath(helpMap);
            MLHelpServices.cshDisplayTopic(fDialog, resolved, fSelectedStep.getHelpKey());
        }
    }

    private ParameterRunnable<WorkflowStep> createSelector() {
        return new ParameterRunnable<WorkflowStep>() {
            public void run(WorkflowStep selection) {
                selectStep(selection);
            }
        };
    }

    private Converter<WorkflowStep, DeploymentProcess> createRunner() {
        return new Converter<WorkflowStep, DeploymentProcess>() {
            public DeploymentProcess convert(WorkflowStep step) {
                return createProcess(step);
            }
        };
    }

    /**
     * Only custom-widget steps are reset; removing the key from the activated set makes the next
     * run activate the widget again.
     */
    private ParameterRunnable<WorkflowStep> createResetter() {
        return new ParameterRunnable<WorkflowStep>() {
            public void run(WorkflowStep step) {
                if (step.getWidgetClassName() != null) {
                    getCustomWidget(step, false).reset();
                    fActivatedCustomWidgets.remove(step.getKey());
                }
            }
        };
    }

    /**
     * Called by the tree when its size changes, so the form layout can give the tree column its
     * new preferred width.
     */
    private Runnable createResizeHandler() {
        return new Runnable() {
            public void run() {
                fComponent.revalidate();
                fComponent.repaint();
            }
        };
    }


    /**
     * The model is disposed first, then listeners are removed and every cached panel, output
     * model, control bar and widget is disposed and its map cleared. The cast requires every
     * custom widget class to also be a ProjectComponent.
     */
    private void dispose() {
        fModel.dispose();

        fRunButton.removeActionListener(fActionListener);
        fSkipCheckBox.removeItemListener(fItemListener);
        for (ProjectComponent projectComponent : fOptionPanels.values()) {
            projectComponent.dispose();
        }

        fDialog.dispose();
        fOutputArea.dispose();

        fOptionsContainer.removeAll();
        fTree.dispose();
        fOptionPanels.clear();

        for (OutputAreaModel outputAreaModel : fOutputModelByStepKey.values()) {
            outputAreaModel.dispose();
        }
        fOutputModelByStepKey.clear();

        for (ProjectComponent projectComponent : fControlBars.values()) {
            projectComponent.dispose();
        }
        fControlBars.clear();

        for (WorkflowStepWidget widget : fCustomWidgets.values()) {
            ((ProjectComponent) widget).dispose();
        }
        fCustomWidget = null;
        fCustomWidgets.clear();
        fDialog.dispose();
    }

    /**
     * Window.show makes the frame visible and brings it to the front, so invoking an already open
     * dialog raises it.
     */
    private void setVisible(final boolean visible) {
        if (visible) {
            fDialog.show();
        } else {
            fDialog.setVisible(visible);
        }
    }

    /**
     * The steps below swap the options area, control bar, skip box, run button, help button,
     * description and output model for the new step.
     */
    private void selectStep(final WorkflowStep step) {

        if (fSelectedStep != null) {
            // Detaches the previous step's log from the display; its output model stays cached
            // with its contents.
            getOutputModelForStep(fSelectedStep).getLogSource().unbind();
        }

        fSelectedStep = step;

        // Remove the current options
        fOptionsContainer.removeAll();

        // Detach the current control bar; it stays cached
        if (fControlBar != null) {
            // Restores the standard help and run buttons that loadControlBar replaced, with the
            // same layout as in the constructor.
            fControlBar = null;
            fButtons.removeAll();

            final CellConstraints constraints = new CellConstraints();
            fButtons.setLayout(new FormLayout("3dlu:grow, fill:d, 3dlu, fill:d", "fill:d"));
            fButtons.add(fHelpComponent, constraints.xy(2,1));
            fButtons.add(fRunButton, constraints.xy(4,1));
        }

        // Init control bar
        if (fSelectedStep.getControlWidgetClassName() != null) {
            loadControlBar(fSelectedStep);
        }


        // A custom widget replaces the options panel; otherwise the step's cached options panel is
        // shown.
        if (fSelectedStep.getWidgetClassName() != null) {
            loadCustomWidget(fSelectedStep);

        } else {
            // Re-add the description if it came from a custom widget
            if (fCustomWidget != null) {
                // The previous custom widget may have taken over the whole right side, so the
                // description and split pane are put back first.
                fRightSide.removeAll();
                fRightSide.add(fStepDescription, BorderLayout.NORTH);
                fRightSide.add(fSplitPane.getComponent(), BorderLayout.CENTER);
                fRightSide.revalidate();
                fRightSide.repaint();
                fCustomWidget = null;
            }

            fStepDescription.setVisible(true);
            final Component optionsPanel = getOptionPanel(fSelectedStep);
            // If the options panel has it's own tabs or a scrollpane control we can just set
            // it as the center, otherwise we need to wrap it in one.
            if (optionsPanel != null) {
                // TreeUtils.findComponent searches the panel's component tree for a tabbed pane or
                // a scroll pane; if it finds either, the panel is added as it is.
                if (TreeUtils.findComponent(optionsPanel, JTabbedPane.class) != null ||
                        TreeUtils.findComponent(optionsPanel, JScrollPane.class) != null) {
                    fOptionsContainer.add(optionsPanel);
                } else {
                    final JScrollPane scrollPane = new MJScrollPane(optionsPanel);
                    scrollPane.setBorder(null);
                    scrollPane.getViewport().setBorder(null);
                    fOptionsContainer.add(scrollPane);
                }
            }
        }

        // Hidden for steps that cannot be skipped, though its state is still loaded from the
        // configuration.
        fSkipCheckBox.setVisible(fSelectedStep.isSkippable());
        // Set the SkipStepCheckBox correctly ...
        fIgnoreItemChange = true;
        fSkipCheckBox.setSelected(fConfiguration.isWorkflowStepSkipped(fSelectedStep));
        fIgnoreItemChange = false;

        // Refresh the layout
        fOptionsContainer.revalidate();
        fOptionsContainer.repaint();

        // The run button is shown for runnable steps and groups; the icon tells a single step from
        // a group.
        fRunButton.setVisible(fSelectedStep.isRunnableOrGroup());
        updateRunButton(fSelectedStep.isRunnable() ? RUN_STEP_ICON : RUN_MULTI_STEP_ICON);

        // The help button is shown only when the step has a help key.
        fHelpComponent.setVisible(fSelectedStep.getHelpKey() != null);

        String description = fSelectedStep.getDescription();
        if (description == null) {
            description = "";
        }
        // The HTML wrapper lets the label render markup and wrap text; a null description becomes
        // an empty label.
        fStepDescription.setText("<html>" + description + "</html>");

        // Load the output model for the selected step.
        fOutputArea.setModel(getOutputModelForStep(step));
    }

    /**
     * Runs go through the tree, which calls back createProcess; false is passed as the tree's
     * second argument.
     */
    private void runCurrentStep() {
        fTree.run(fSelectedStep, false);
    }

    public WorkflowModel getModel(){
        return fModel;
    }

    /**
     * Returns null without running when this dialog's project is no longer the current one in
     * ProjectGUI. On an invalid project it shows an error dialog and returns null. Custom-widget
     * steps are activated once before they build their process.
     */
    private DeploymentProcess createProcess(final WorkflowStep step) {

        try {
            if(ProjectGUI.getInstance().getCurrentProject() != fProject) {
                return null;
            }

            DeploymentProcess process;
            if (step.getWidgetClassName() != null) {
                process = getCustomWidget(step, true).createStepRunProcess();
            } else {
                process = DeploymentEngine.createWorkflowStepProcess(fProject, step);
            }
            setupProcess(process, step);
            return process;

        } catch (InvalidProjectException e) {
            MJOptionPane.showMessageDialog(fDialog,
                    e.getMessage(),
                    BuiltInResources.getString("validation.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Order matters: the model is bound first, then pending saves finish before project edits are
     * blocked for the run, then the step's log source is attached to the process.
     */
    private void setupProcess(DeploymentProcess process, WorkflowStep step){
        fModel.bind(process, step);
        // Wait for any pending save of the project
        ProjectManager.waitForSave(fProject);
        // Lock out any changes to the project while the step is running
        ProjectGUI.getInstance().getCurrentClient().disableChangeActionsWhileRunning(process);

        // Connect the output for this model
        getOutputModelForStep(step).getLogSource().setProcess(process);
    }

    /**
     * Default output is left out when the step has no script and either has no custom widget or
     * has one with integrated output. Example: no script and a plain widget keeps it; no script
     * and no widget drops it. The widget is created here if needed but not activated.
     */
    public OutputAreaModel getOutputModelForStep(WorkflowStep step) {
        OutputAreaModel model = fOutputModelByStepKey.get(step.getKey());
        if (model == null) {
            boolean includeDefaultOutput = true;
            if (step.getScript() == null && (step.getWidgetClassName() == null || getCustomWidget(step, false).hasIntegratedControlsAndOutput())) {
                includeDefaultOutput = false;
            }
            model = new OutputAreaModel(fProject, includeDefaultOutput);

            for (OutputTabDefinition definition : step.getOutputTabs()) {
                model.addExtraTab(definition);
            }
            fOutputModelByStepKey.put(step.getKey(), model);
        }
        return model;
    }

    /**
     * Walks the step tree depth first and returns the largest preferred width and height found,
     * measured separately. Custom-widget steps are measured by the widget's component instead of
     * the empty placeholder.
     */
    private Dimension instantiateOptionPanels(List<WorkflowStep> steps) {
        final Dimension max = new Dimension(0, 0);
        for (WorkflowStep step: steps) {
            Component optPanel = getOptionPanel(step);
            if (step.getWidgetClassName() != null) {
                optPanel = getCustomWidget(step, false).getComponent();
            }
            // An empty list returns 0x0, which leaves the parent's maximum unchanged.
            final Dimension p = optPanel.getPreferredSize();
            max.width = Math.max(max.width, p.width);
            max.height = Math.max(max.height, p.height);
            final Dimension childMax = instantiateOptionPanels(step.getSubSteps());
            max.width = Math.max(max.width, childMax.width);
            max.height = Math.max(max.height, childMax.height);
        }
        return max;
    }

    /**
     * Checks in order: custom widget, options widget class, then number of parameter sets.
     * Custom-widget steps get a new empty panel on each call, which is not cached.
     */
    private Component getOptionPanel(final WorkflowStep step) {

        ProjectComponent projComp = fOptionPanels.get(step.getKey());
        if (projComp == null) {
            if (step.getWidgetClassName() != null) {
                return new MJPanel();
            } else if (step.getOptionsWidgetClassName() != null) {
                try {
                    // The options widget class must have a public constructor taking a
                    // ReadableConfiguration; any failure becomes an IllegalStateException.
                    projComp = (ProjectComponent) Class.forName(step.getOptionsWidgetClassName()).getConstructor(ReadableConfiguration.class).newInstance(fConfiguration);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else if (step.getParamSets().isEmpty()) {
                // A step without parameter sets gets an empty set named from its key, for example
                // "paramset_build" for key "build".
                projComp = new ParamSetPanel(fProject, new ParamSet("paramset_" + step.getKey()),
                        false, true, new ArrayList<String>(0));
            } else if (step.getParamSets().size() == 1) {
                projComp = new ParamSetPanel(fProject, (ParamSet) step.getParamSets().get(0),
                        false, true, new ArrayList<String>(0));
            } else if (step.getParamSets().size() > 1) {
                projComp = new TabbedParamSetPanel(fProject, step.getParamSets());
            }
            fOptionPanels.put(step.getKey(), projComp);
        }
        return projComp == null ? null : projComp.getComponent();
    }


    /**
     * Control bar classes need a constructor taking a Configuration; the bar replaces the whole
     * content of fButtons, including help and run.
     */
    private void loadControlBar(final WorkflowStep step) {
        try {
            if (fControlBars.containsKey(step.getKey())) {
                fControlBar = fControlBars.get(step.getKey());
            } else {
                fControlBar = (ProjectComponent) Class.forName(step.getControlWidgetClassName()).getConstructor(Configuration.class).newInstance(fConfiguration);
                fControlBars.put(step.getKey(), fControlBar);
            }
            fButtons.removeAll();
            fButtons.setLayout(new BorderLayout(0,0));
            fButtons.add(fControlBar.getComponent());
            fButtons.revalidate();
            fButtons.repaint();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // When the constructor throws IllegalStateException, nothing is cached and fButtons
            // keeps the standard buttons, so the next selection tries again.
            if (e.getTargetException() instanceof IllegalStateException) {
                // An IllegalStateException from the control bar's constructor is ignored
            } else {
                throw new IllegalStateException(e);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Widget classes need a constructor taking the frame and a Configuration. With bind false the
     * widget is only created or looked up; with bind true it is also activated the first time.
     */
    private WorkflowStepWidget getCustomWidget(final WorkflowStep step, boolean bind) {

        try {
            WorkflowStepWidget widget;
            if (fCustomWidgets.containsKey(step.getKey())) {
                widget = fCustomWidgets.get(step.getKey());
            } else {
                widget = (WorkflowStepWidget) Class.forName(step.getWidgetClassName()).getConstructor(MJFrame.class, Configuration.class).newInstance(fDialog, fConfiguration);
                fCustomWidgets.put(step.getKey(), widget);
            }
            if (bind && fActivatedCustomWidgets.add(step.getKey())) {
                widget.activate();
            }
            return widget;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The previous widget is removed from the right side, which is where an integrated widget was
     * mounted.
     */
    private void loadCustomWidget(final WorkflowStep step) {
        if (fCustomWidget != null) {
            fRightSide.remove(fCustomWidget.getComponent());
        }
        fCustomWidget = getCustomWidget(step, true);

        // A Swing component has one parent, so the widget is detached from wherever it sits before
        // being remounted.
        if (fCustomWidget.getComponent().getParent() != null) {
            fCustomWidget.getComponent().getParent().remove(fCustomWidget.getComponent());
        }

        JComponent specificParent = fOptionsContainer;
        // A widget with integrated controls and output replaces the right side, description
        // included; others sit in the options container above the output split pane.
        if (fCustomWidget.hasIntegratedControlsAndOutput()) {
            // The widget replaces the whole right side, description and output included
            specificParent = fRightSide;

            fStepDescription.setVisible(false);
        } else {
            fRightSide.removeAll();
            fRightSide.add(fStepDescription, BorderLayout.NORTH);
            fRightSide.add(fSplitPane.getComponent(), BorderLayout.CENTER);
            fRightSide.revalidate();
            fRightSide.repaint();
            fStepDescription.setVisible(true);
        }

        // Both possible parents use BorderLayout, so the widget fills the centre after the old
        // content is cleared.
        specificParent.removeAll();
        specificParent.add(fCustomWidget.getComponent(), BorderLayout.CENTER);
        specificParent.revalidate();
        specificParent.repaint();
    }

}

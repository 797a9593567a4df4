/*
 * Builds the panel that packages an app project: a build button, a white box with the output file
 * label and the widget bound to the output parameter, and a bold status label below them. The
 * constructor creates only the outer panel. setConfiguration builds and lays out the child
 * components, so it must run before the report methods or setPackageButtonEnabled, which use those
 * fields. The report methods queue label updates on the event dispatch thread and read the output
 * file name from the project's current configuration. close empties the outer panel.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.plaf.PlafUtils;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.apps.DescriptionLabel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * App Action panel for App Packaging project.
 * This panel shows the "Package" button.
 */

public class AppActionPanel implements ProjectComponent {
    /**
     * Outer container: created in the constructor, given the scroll pane by setConfiguration and
     * emptied by close.
     */
    private MJPanel fPanel;
    private MJButton fBuildButton;
    private AppsProjectClient fClient;
    private MJPanel fOutputMessagePanel;
    private JComponent fOutputFileName;
    private MJLabel fOutputMessage;
    private MJPanel buttonsPanel;
    /**
     * Target parameter key used both to bind the output widget and to read the output file for
     * messages and getParamOutput.
     */
    public static final String PARAM_OUTPUT = "param.output";
    private Param fParamOutput;
    public static boolean initialOutputPath = true;
    private Component fParamOutputComponent;
    
    /**
     * Child components need a Configuration, so they are built later by setConfiguration.
     */
    AppActionPanel(AppsProjectClient client) {
        fClient = client;
        fPanel = new MJPanel(new BorderLayout());
        fPanel.setBackground(SectionPanel.APP_BACKGROUND);
        fPanel.setOpaque(true);

    }

    /**
     * Builds the button row, the output box and the hidden status label; the output widget comes
     * from the client's widget binder, which creates it for the output parameter and registers it.
     */
    private void initializeComponents(Configuration configuration){
        fBuildButton = new MJButton(BuiltInResources.getString("build.button1"));
        fBuildButton.setName("sally.package.button");
        fBuildButton.addActionListener(new BuildAction(fClient));
        
        buttonsPanel = new MJPanel();
        buttonsPanel.setOpaque(true);
        buttonsPanel.setLayout( new GridBagLayout());
        // This later call wins, so the button row is transparent and the app background shows
        // behind it.
        buttonsPanel.setOpaque(false);
        
        GridBagConstraints c =  new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // With HORIZONTAL fill, a weight of 1 lets the button stretch across the full width of its
        // cell.
        c.weightx = 1;
        c.ipady = 5;
        c.insets = new Insets(3, 0, 3, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        buttonsPanel.add(fBuildButton, c);
        
        fOutputMessagePanel = new MJPanel();
   
        fOutputMessagePanel.setForeground(new Color(93, 134, 178));
        fOutputMessagePanel.setPreferredSize(new Dimension(200, 80));
        fOutputMessagePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        fOutputMessagePanel.setLayout(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        fOutputFileName = new DescriptionLabel(BuiltInResources.getString("build.outputfile")).getComponent();
        fOutputFileName.setPreferredSize(new Dimension(100, 20));
        fOutputFileName.setBorder(BorderFactory.createCompoundBorder(fOutputFileName.getBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.gridy = 0;
        c1.weighty = 1;
        c1.anchor = GridBagConstraints.FIRST_LINE_START;
        c1.ipady = 5;
        
        fOutputMessagePanel.add(fOutputFileName,c1);
        
        fParamOutput = configuration.getTarget().getParam(PARAM_OUTPUT);
        fParamOutputComponent = fClient.getWidgetBinder().createAndRegister(fParamOutput);
        
        // c1 is reused, so weighty = 1 from row 0 still applies to this row; only the fields set
        // here change.
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.gridy = 1;
        c1.weightx = 1;
        c1.ipady = 0;
        c1.anchor = GridBagConstraints.CENTER;
        
        fOutputMessagePanel.add(fParamOutputComponent,c1);
        
        fOutputMessagePanel.setOpaque(true);
        fOutputMessagePanel.setBackground(Color.WHITE);
        fOutputMessagePanel.revalidate();
        
        fOutputMessage = new MJLabel("") {
            // The message wraps within the output folder panel's width, so a long file name does not widen the column.
            @Override
            public void setText(String text) {
                // Empty text passes through unchanged so the label shows nothing; otherwise "Done"
                // becomes "<html><body style='width: 150px'>Done", which HTML rendering wraps at
                // that width.
                super.setText(text.isEmpty() ? text : "<html><body style='width: 150px'>" + text);
            }
        };
        fOutputMessage.setFont(new Font("Arial", Font.BOLD, 16));
        // Stays hidden until setOutputMessage or a report method shows it.
        fOutputMessage.setVisible(false);
        fOutputMessage.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        fOutputMessage.setName("project.impl.desktop.AppActionPanel.fOutputMessage");
        
        
    }

    private void createPanel(MJPanel p){
        // Six columns and nine rows; the outer 10dlu columns act as margins, and the grow specs
        // let the middle column and several rows absorb extra space.
        p.setLayout(new FormLayout("10dlu:none, 10dlu, 40dlu, 40dlu:grow, 10dlu:none, 10dlu:none", 
                "10dlu:none, 80dlu:grow, 5dlu, top:d:grow, 5dlu, top:d:grow, 70dlu, top:d:grow, 5dlu:grow"));
        CellConstraints cc = new CellConstraints();
        // The button spans columns 3 to 4 and rows 2 to 3; the output box and message both span
        // columns 2 to 5, in rows 4 and 6.
        p.add(buttonsPanel, cc.xywh(3, 2, 2, 2));
        p.add(fOutputMessagePanel, cc.xyw(2, 4, 4));
        p.add(fOutputMessage, cc.xyw(2, 6, 4));
    }

    public Component getComponent() {
        return fPanel;
    }

    public void dispose() {
        fPanel.setVisible(false);
    }

    /**
     * Queued with invokeLater, so a caller on any thread can set the text; the label is shown as
     * well.
     */
    public void setOutputMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fOutputMessage.setText(message);
                fOutputMessage.setVisible(true);
            }
        });
    }
    
    public void resetOutputMessage() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {                
                fOutputMessage.setVisible(false);
            }
        });
    }

    /**
     * The file name (not its path) is read when the runnable runs: an output of
     * /work/dist/Tool.bin puts "Tool.bin" into the success pattern.
     */
    public void reportSuccess() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fOutputMessage.setText(MessageFormat.format(BuiltInResources.getString("appaction.package.success"), fClient.getProject().getConfiguration().getParamAsFile(PARAM_OUTPUT).getName()));
                fOutputMessage.setVisible(true);
            }
        });
    }

    /**
     * Same as reportSuccess but with the failure pattern.
     */
    public void reportFailure() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fOutputMessage.setText(MessageFormat.format(BuiltInResources.getString("appaction.package.failure"), fClient.getProject().getConfiguration().getParamAsFile(PARAM_OUTPUT).getName()));
                fOutputMessage.setVisible(true);
            }
        });
    }

    /**
     * Same as reportSuccess but with the cancellation pattern.
     */
    public void reportCancel() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fOutputMessage.setText(MessageFormat.format(BuiltInResources.getString("appaction.package.cancelled"), fClient.getProject().getConfiguration().getParamAsFile(PARAM_OUTPUT).getName()));
                fOutputMessage.setVisible(true);
            }
        });
    }

    /**
     * Full path of the configured output file, or an empty string when none is set.
     */
    public String getParamOutput(){
        File output = fClient.getProject().getConfiguration().getParamAsFile(PARAM_OUTPUT);
        return output == null ? "" : output.getPath();
    }
    
    public void setConfiguration(Project project) {
        // The look and feel is set before any child component is created, so they are built under
        // it.
        PlafUtils.setLookAndFeel();
        MJPanel main = new MJPanel();
        MJScrollPane scrollPane = new MJScrollPane();
        
        // initializeComponents must come first because createPanel adds the fields it creates.
        initializeComponents(project.getConfiguration());
        createPanel(main);
        
        scrollPane.getViewport().add(main);
        scrollPane.setBorder ( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        scrollPane.setBackground(SectionPanel.APP_BACKGROUND);
        main.setBackground(SectionPanel.APP_BACKGROUND);
        
        fPanel.add(scrollPane, BorderLayout.CENTER);
    }

    public void close() {
        // Runs on the event dispatch thread; the child fields still refer to the removed
        // components afterwards.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fPanel.removeAll();
                fPanel.invalidate();
            }
        });
        
    }
    
    /**
     * Runs directly on the calling thread, unlike the queued message methods.
     */
    public void setPackageButtonEnabled(boolean state) {
        fBuildButton.setEnabled(state);
    }

}

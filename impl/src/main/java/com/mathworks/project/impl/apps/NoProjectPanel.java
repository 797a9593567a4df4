/*
 * Builds the panel shown when no app project is open. It holds a link that creates and opens a new
 * project, HTML text panes for the workflow and the description, and a three-step workflow header.
 * getComponent creates one instance lazily and returns that same instance to every caller.
 * getTextPane styles each HTML pane with TEXT_FONT so its text matches the link.
 */
package com.mathworks.project.impl.apps;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTextPane;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.workflowui.WorkflowHeader;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.text.html.HTMLDocument;

public class NoProjectPanel extends MJPanel {
    /**
     * Holds the single instance and is set only in getComponent.
     */
    private static MJPanel fComponent = null;
    /**
     * A 14 point system UI font, shared by the link and the HTML panes.
     */
    static final Font TEXT_FONT = FontUtils.getSystemUIFont().deriveFont(14.0F);

    private NoProjectPanel() {
        WorkflowHeader theWorkflowPanes = new WorkflowHeader();
        MJPanel thePanel1 = new MJPanel();
        MJPanel thePanel2 = new MJPanel();
        MJPanel thePanel3 = new MJPanel();
        // Each step title gets its own empty panel, which is later placed in one of the three
        // columns of the header row.
        theWorkflowPanes.addPane(BuiltInResources.getString("apps.pickMainFile"), thePanel1);
        theWorkflowPanes.addPane(BuiltInResources.getString("apps.describe"), thePanel2);
        theWorkflowPanes.addPane(BuiltInResources.getString("apps.package"), thePanel3);

        setName("panel.no.project.info");

        JComponent theDescriptionPanel = getTextPane("link.apps.noproject.desc");
        JComponent theWorkflowPanel = getTextPane("link.apps.noproject.workflow");

        final String theNewProjectLinkText = BuiltInResources.getString("link.apps.noproject.error");
        final HyperlinkTextLabel theNewProjectLink = new HyperlinkTextLabel(theNewProjectLinkText, new HyperlinkTextLabel.HyperlinkHandler() {
            public void processHyperlink(final String iURL) {
                // Clicking the link creates a project for the licensed apps target at the next
                // automatically named file in MATLAB's current folder, then opens it.
                final Target theTarget = PluginManager.getLicensedTarget("target.mlapps");
                final File theProjectFile = Utils.getNextAutoProject(MatlabPath.getCurrentDirectory());
                ProjectGUI.getInstance().createAndOpen(theProjectFile, theTarget);
            }
        }, false, "link.noproject.innerComponent", theNewProjectLinkText);
        theNewProjectLink.getComponent().setName("link.noproject");
        // The link and the inner panel take the text pane's background so the whole block shows
        // one colour.
        theNewProjectLink.getComponent().setBackground(theDescriptionPanel.getBackground());
        theNewProjectLink.setFont(TEXT_FONT);

        setOpaque(true);

        MJPanel thePAppsProjPanel = new MJPanel();
        // Three 145dlu columns sit between 5dlu margins. From top to bottom, the rows hold the
        // link, the workflow text, the 30dlu header row and the description.
        thePAppsProjPanel.setLayout(new FormLayout("5dlu,145dlu,145dlu,145dlu, 5dlu", "5dlu, fill:d:grow, fill:d:grow, 30dlu, fill:d:grow,5dlu"));
        thePAppsProjPanel.setBackground(theDescriptionPanel.getBackground());
        thePAppsProjPanel.setOpaque(true);
        CellConstraints cc = new CellConstraints();

        thePAppsProjPanel.add(theNewProjectLink.getComponent(),cc.xyw(2, 2, 3));
        thePAppsProjPanel.add(theWorkflowPanel, cc.xyw(2, 3, 3));
        // The header spans all three columns of row 4, and each step panel then takes one column
        // of that same row.
        thePAppsProjPanel.add(theWorkflowPanes.getComponent(), cc.xyw(2, 4, 3));
        thePAppsProjPanel.add(thePanel1, cc.xy(2, 4));
        thePAppsProjPanel.add(thePanel2, cc.xy(3, 4));
        thePAppsProjPanel.add(thePanel3, cc.xy(4, 4));
        thePAppsProjPanel.add(theDescriptionPanel, cc.xyw(2, 5, 3));

        MJScrollPane theScrollPane = new MJScrollPane();
        theScrollPane.getViewport().add(thePAppsProjPanel);
        theScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        this.setLayout(new GridLayout(1, 1));
        // The growing side columns centre the content horizontally, and the growing first row puts
        // at least 30dlu of space above it.
        this.setLayout(new FormLayout(" left:d:grow, p,  right:d:grow",
                "30dlu:grow,top:pref:none"));
        this.add(thePAppsProjPanel, cc.xy(2,2));

    }


    /**
     * Builds a read-only HTML pane whose text comes from the resource key.
     */
    private static JComponent getTextPane(final String iResourceKey) {
        final MJTextPane theLabel = new MJTextPane();
        theLabel.setName("txtPane.no.project");
        theLabel.setContentType("text/html");
        theLabel.setEditable(false);

        // Configure the style sheet for the text pane with the font family and size.
        final String theCssRule = "body { " +
                                  "font-family: " + TEXT_FONT.getFamily() + "; " +
                                  "font-size: " + TEXT_FONT.getSize() + "pt; }";
        ((HTMLDocument) theLabel.getDocument()).getStyleSheet().addRule(theCssRule);
        theLabel.setMargin(new Insets(5, 5, 5, 5));

        theLabel.setText(BuiltInResources.getString(iResourceKey));
        // Moving the caret to 0 keeps the pane showing the start of the text.
        theLabel.setCaretPosition(0);

        return theLabel;
    }

    /**
     * Synchronized so that concurrent first calls build only one panel.
     */
    public static synchronized JComponent getComponent() {
        if (fComponent == null) {
            fComponent = new NoProjectPanel();
        }
        return fComponent;
    }
}

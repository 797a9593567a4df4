package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.HyperlinkMJLabel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.XslInput;
import com.mathworks.project.impl.plaf.LookAndFeel;
import com.mathworks.project.impl.settingsui.IconPicker;
import com.mathworks.project.impl.settingsui.MarkupableStringPanel;
import com.mathworks.project.impl.settingsui.ParamWidgetBinder;
import com.mathworks.project.impl.settingsui.ScreenshotPicker;
import com.mathworks.project.impl.settingsui.StringWidget;
import com.mathworks.project.impl.settingsui.WatermarkedStringWidget;
import com.mathworks.services.Prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Panel to collect minimal information from the user for authoring MATLAB App Packages.
 */
public class AuthoringPanel implements ProjectComponent
{
    /**
     * Panel to show this wizard
     */
    private MJPanel fPanel = new MJPanel(new BorderLayout());

    /**
     * MinimalAuthoringPanel instance.  Supplies the AppName parameter.
     */
    private MinimalAuthoringPanel fMinimalAuthoringPanel;

    /**
     * Format icons for the description widget.
     */
    private MJPanel fFormatIconPanel;

    /*
     * Parameter and preference variable names, used by the parameter binder
     */
    public static final String PARAM_AUTHOR      = "param.authnamewatermark";
    public static final String PARAM_EMAIL       = "param.email";
    public static final String PARAM_COMPANY = "param.company";
    public static final String PARAM_SUMMARY     = "param.summary";
    public static final String PARAM_SCREENSHOT  = "param.screenshot";
    public static final String PARAM_DESCRIPTION = "param.description";

    /*
     * Preference variable names for the default contact information
     */
    private String fPrefVarDefaultAuthor;
    private String fPrefVarDefaultEmail;
    private String fPrefVarDefaultCompany;


    /*
     * Maximum length of the Description
     */
    private static final int DESCRIPTION_MAX_CHARS     = 5000;

    /*
     *  Maximum length of the summary
     */
    private static final int MAX_CHARS = 140;

    /*
     * Maximum length of the Author name
     */
    private static final int MAX_AUTHOR_NAME_LENGTH = 42;

    /*
     * Maximum length of the Author email address
     */
    private static final int MAX_EMAIL_ADDRESS_LENGTH = 42;

    /*
     * Maximum length of the Company name
     */
    private static final int MAX_COMPANY_NAME_LENGTH = 42;

    /**
     * Parameters
     */
    private Param fParamAuthor;
    private Param fParamDescription;
    private Param fParamEmail;
    private Param fParamCompany;
    private Param fParamSummary;
    private Param fParamScreenshot;

    /*
     * Other components
     */
    private Component fParamAuthorComponent;
    private Component fParamDescriptionComponent;
    private Component fParamEmailComponent;
    private Component fParamCompanyComponent;
    private Component fParamSummaryComponent;
    private Component fParamScreenshotComponent;

    /*
     * Hyperlink to save contact information
     */
    private HyperlinkMJLabel fSaveContactInfo;

    /**
     * When true the screenshot takes the left column and the fields the right; the three-argument
     * constructor leaves it false.
     */
    private boolean fScreenshotOnLeft;

    /**
     * Install the look and feel.
     */
    static
    {
        // Runs once when the class is loaded, before any panel is built.
        LookAndFeel.install();
    }

    /**
     * Constructor.
     * @param defaultAuthor default author
     * @param defaultEmail default email
     * @param defaultCompany default company
     */
    public AuthoringPanel(String defaultAuthor, String defaultEmail, String defaultCompany)
    {
        // Screenshot goes on the right.
        this(defaultAuthor, defaultEmail, defaultCompany, false);
    }

    /**
     * Constructor.
     * @param screenshotOnLeft true if you want the screenshot to display on the left rather than the default of the right
     */
    public AuthoringPanel(String defaultAuthor, String defaultEmail, String defaultCompany, boolean screenshotOnLeft)
    {
        // These are preference variable names, not values; the save-contact link writes the
        // current widget contents under them.
        fPrefVarDefaultAuthor = defaultAuthor;
        fPrefVarDefaultEmail = defaultEmail;
        fPrefVarDefaultCompany = defaultCompany;
        fScreenshotOnLeft = screenshotOnLeft;
    }

    /**
     * Set the tool tip text
     */
    public void setToolTipText(String text)
    {
        // Only valid after setConfiguration, since fSaveContactInfo is created there.
        fSaveContactInfo.setToolTipText(text);
    }

    /**
     * Initialize all components
     */
    private void initializeComponents(Configuration configuration,
                                      final ParamWidgetBinder widgetBinder,
                                      IconPicker iconPicker,
                                      String caption, String instructions, File screenshotFile,
                                      boolean showFormatIcons)
    {
        // Created first so that setConfiguration can configure it and createPanel can place it.
        fMinimalAuthoringPanel = new MinimalAuthoringPanel();

        // author name
        fParamAuthor = configuration.getTarget().getParam(PARAM_AUTHOR);
        // createAndRegister both builds and registers the widget, so widgetBinder.get returns that
        // same widget for the character limit.
        fParamAuthorComponent = widgetBinder.createAndRegister(fParamAuthor);
        ((StringWidget) widgetBinder.get(fParamAuthor)).setCharacterLimit(MAX_AUTHOR_NAME_LENGTH);

        // email
        fParamEmail = configuration.getTarget().getParam(PARAM_EMAIL);
        fParamEmailComponent = widgetBinder.createAndRegister(fParamEmail);
        ((StringWidget) widgetBinder.get(fParamEmail)).setCharacterLimit(MAX_EMAIL_ADDRESS_LENGTH);

        // company
        fParamCompany = configuration.getTarget().getParam(PARAM_COMPANY);
        fParamCompanyComponent = widgetBinder.createAndRegister(fParamCompany);
        ((WatermarkedStringWidget) widgetBinder.get(fParamCompany)).setCharacterLimit(MAX_COMPANY_NAME_LENGTH);

        // "save contact info" hyperlink
        fSaveContactInfo = new HyperlinkMJLabel(BuiltInResources.getString("details.savecontact"), new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Stores what is currently typed in the fields as the new defaults.
                Prefs.setStringPref(fPrefVarDefaultAuthor, ((StringWidget) widgetBinder.get(fParamAuthor)).getData());
                Prefs.setStringPref(fPrefVarDefaultCompany, ((StringWidget) widgetBinder.get(fParamCompany)).getData());
                Prefs.setStringPref(fPrefVarDefaultEmail, ((StringWidget) widgetBinder.get(fParamEmail)).getData());
                // Notify the user that contact information has been saved.
                JOptionPane.showMessageDialog(getComponent(), BuiltInResources.getString("details.contactinfosaved"));
            }
        });

        // summary
        fParamSummary = configuration.getTarget().getParam(PARAM_SUMMARY);
        fParamSummaryComponent = widgetBinder.createAndRegister(fParamSummary);
        ((WatermarkedStringWidget) widgetBinder.get(fParamSummary)).setCharacterLimit(MAX_CHARS);

        // screenshot
        fParamScreenshot = configuration.getTarget().getParam(PARAM_SCREENSHOT);
        // With no visible attribute the screenshot is always shown; otherwise the attribute is
        // evaluated against the project configuration. When hidden, fParamScreenshotComponent
        // stays null and createPanel widens the fields.
        boolean shouldShowScreenshot;
        if (fParamScreenshot.getVisibleAttribute() == null)
        {
            shouldShowScreenshot = true;
        }
        else
        {
            XslInput xslInput = new XslInput(configuration, ProjectManager.configurationToXslInput(configuration.getProject()));
            shouldShowScreenshot = fParamScreenshot.getVisibleAttribute().evaluateBoolean(xslInput);
        }
        if (shouldShowScreenshot)
        {
            ScreenshotPicker screenshotPicker;
            if (screenshotFile != null)
            {
                screenshotPicker = new ScreenshotPicker(fParamScreenshot, configuration.getProject(), caption, instructions, screenshotFile);
                // A supplied screenshot file fixes the aspect ratio at 1.0, so the picture is
                // square.
                screenshotPicker.setFixedAspectRatio(1.0);
            }
            else
            {
                screenshotPicker = new ScreenshotPicker(fParamScreenshot, configuration.getProject(), caption, instructions);
            }
            // Registered here because the picker is built by hand rather than by
            // createAndRegister.
            widgetBinder.register(fParamScreenshot, screenshotPicker);

            fParamScreenshotComponent = screenshotPicker.getComponent();
        }

        // description
        fParamDescription = configuration.getTarget().getParam(PARAM_DESCRIPTION);
        fParamDescriptionComponent = widgetBinder.createAndRegister(fParamDescription);
        ((WatermarkedStringWidget) widgetBinder.get(fParamDescription)).setCharacterLimit(DESCRIPTION_MAX_CHARS);

        final WatermarkedStringWidget descriptionStringWidget = (WatermarkedStringWidget) widgetBinder.get(fParamDescription);

        // Without format icons fFormatIconPanel stays null, and createPanel leaves its row empty.
        if (showFormatIcons)
        {
            fFormatIconPanel = new MarkupableStringPanel(descriptionStringWidget);
        }
    }

    @Override
    public Component getComponent()
    {
        return fPanel;
    }

    @Override
    public void dispose()
    {
        // Only hides the panel; close is what removes its children.
        fPanel.setVisible(false);
    }

    /**
     * Initialize the panel
     */
    private MJPanel createPanel()
    {
        MJPanel miscPanel = new MJPanel();
        // Columns are the growing fields, a 5dlu gap and a fixed 115dlu screenshot column; the
        // left variant reverses the order.
        String spec = "fill:d:grow, 5dlu:none, 115dlu:none";
        if (fScreenshotOnLeft) {
            spec = "115dlu:none, 5dlu:none, fill:d:grow";
        }
        // Fifteen rows: eight content rows separated by 3dlu gaps. Rows 1 to 11 hold the minimal
        // panel, author, email, company, save link and summary, row 13 the format icons and row 15
        // the description.
        miscPanel.setLayout(new FormLayout(
                spec,
                "top:d:none, 3dlu:none, top:d:none," +
                        " 3dlu:none, top:d:none, 3dlu:none, " +
                        "top:d:none,3dlu:none, " +
                        "top:d:none, 3dlu:none, " +
                        "top:d:none, 3dlu:none, " +
                        "center:d:none, 3dlu:none, " +
                        "top:d:none " + // Description
                ""));

        CellConstraints cc = new CellConstraints();

        // Add the screenshot first to put it under the name of the
        // Tool box. Note that if the point is to add a screenshot
        // after the description, then this must be added after the
        // description

        int screenshotCellSpan;

        // Without a screenshot the fields get a span of three columns; with one they keep to their
        // single column beside it.
        if (fParamScreenshotComponent == null)
        {
            screenshotCellSpan = 3;

        }
        else
        {
            screenshotCellSpan = 1;
            int yLeft = 1;
            int colIndex = fScreenshotOnLeft ? 1 : 3;
            // Rows 1 to 11 cover the six field rows and their gaps, so the screenshot ends above
            // the format icon row.
            int yHeight = 11;
            miscPanel.add(fParamScreenshotComponent, cc.xywh(colIndex, yLeft, 1, yHeight));
        }

        int col = fScreenshotOnLeft ? 3 : 1;
        int row = 1;
        // widgets for author name, email, and company
        miscPanel.add(fMinimalAuthoringPanel.getComponent(), cc.xyw(col, row, screenshotCellSpan));
        // Steps of 2 skip the 3dlu gap rows.
        row += 2;
        miscPanel.add(fParamAuthorComponent, cc.xyw(col, row, screenshotCellSpan));
        row += 2;
        miscPanel.add(fParamEmailComponent, cc.xyw(col, row, screenshotCellSpan));
        row += 2;
        miscPanel.add(fParamCompanyComponent, cc.xyw(col, row, screenshotCellSpan));
        row += 2;

        // hyperlink for saving contact information
        miscPanel.add(fSaveContactInfo, cc.xyw(col, row, screenshotCellSpan, "r c"));
        row += 2;

        miscPanel.add(fParamSummaryComponent, cc.xyw(col, row, screenshotCellSpan));


        // Note that the cell span covers both the screenshot cell
        // and the information cell. This means that the screenshot
        // will not drop down when the description grows tall
        row += 2; // don't forget the cell corresponding to the information
        if (fFormatIconPanel != null)
        {
            // Format icons and description always start at column 1 and span three columns,
            // whichever side the screenshot is on.
            miscPanel.add(fFormatIconPanel, cc.xyw(1, row, 3));
        }
        row += 2;
        miscPanel.add(fParamDescriptionComponent, cc.xyw(1, row, 3));

        return miscPanel;
    }

    /**
     * Set the configuration.
     * This will initialize and lay out the panel.
     *
     * @param project Set the project
     * @param widgetBinder the parame widget binder
     * @param iconPicker the app icon picker
     * @param caption caption for screenshot picker
     * @param instructions instructions for screenshot picker
     * @param screenshotFile screenshot file for screenshot picker
     * @param showFormatIcons should format icons be shown in the description param widget
     * @param labelPanelBackground label panel background
     */
    public void setConfiguration(Project project,
                                 ParamWidgetBinder widgetBinder,
                                 IconPicker iconPicker, String caption, String instructions,
                                 File screenshotFile, boolean showFormatIcons, Color labelPanelBackground)
    {
        // Initialize all the components
        initializeComponents(project.getConfiguration(), widgetBinder,
                iconPicker, caption, instructions, screenshotFile, showFormatIcons);

        // Must follow initializeComponents, which creates fMinimalAuthoringPanel.
        fMinimalAuthoringPanel.setConfiguration(project, widgetBinder, iconPicker, labelPanelBackground);

        // Documentation panel
        MJPanel documentationPanel = createPanel();
        documentationPanel.setBackground(labelPanelBackground);

        fPanel.add(documentationPanel, BorderLayout.CENTER);
    }

    public void close()
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                fPanel.removeAll();
                fPanel.invalidate();
            }
        };

        // The Swing changes are handed to the event dispatch thread so close can be called from
        // other threads.
        MJUtilities.runOnEventDispatchThread(run);
    }

    public MinimalAuthoringPanel getMinimalAuthoringPanel() {
        return fMinimalAuthoringPanel;
    }

    public Param getAppName() {
        // Requires setConfiguration to have run, since fMinimalAuthoringPanel is created there.
        return fMinimalAuthoringPanel.getAppnameParam();
    }

    public Param getAuthorName() {
        // Null until setConfiguration has run.
        return  fParamAuthor;
    }

    public Param getCompanyName() {
        return  fParamCompany;
    }


}

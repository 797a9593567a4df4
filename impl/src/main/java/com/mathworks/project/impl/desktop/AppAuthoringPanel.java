/*
 * Builds the app-details editing form. setConfiguration creates a scroll pane, then
 * initializeComponents takes each param from the configuration's target and gets a bound widget
 * from the client's ParamWidgetBinder, then createPanel places those widgets on a FormLayout grid.
 * Hyperlink labels show and hide the contact fields (email, company) and the advanced fields
 * (products, platforms), all of which start hidden. Leaving the app name field renames the project
 * file to the trimmed name plus ".prj", and asks first if that file already exists. setPlatforms
 * and setProducts write string lists straight into the current configuration, not through widgets.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.plaf.PlafUtils;
import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectPrefs;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.apps.DescriptionLabel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.CustomStringListWidget;
import com.mathworks.project.impl.settingsui.IconPicker;
import com.mathworks.project.impl.settingsui.MarkupableStringPanel;
import com.mathworks.project.impl.settingsui.ParamWidgetBinder;
import com.mathworks.project.impl.settingsui.ScreenshotPicker;
import com.mathworks.project.impl.settingsui.StringWidget;
import com.mathworks.project.impl.settingsui.WatermarkedStringWidget;
import com.mathworks.util.FileUtils;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The outer panel returned by getComponent stays empty until setConfiguration has run; close
 * empties it again and dispose only hides it.
 */
public class AppAuthoringPanel implements ProjectComponent {
    private MJPanel fPanel;
    /**
     * These panels are static, so every instance shares them and each initializeComponents call
     * replaces the ones built before it; createPanel reads whichever were built last.
     */
    private static MJPanel fVersionPanel;
    private static MJPanel additionalInfoPanel;
    private static MJPanel screenshotPanel;
    private static MJPanel iconPanel;
    private static MJPanel fFormatIconPanel;
    /**
     * The client supplies the widget binder, the project used for renaming, and the parent
     * component for the rename dialog.
     */
    private final AppsProjectClient fClient;

    // Param keys
    public static final String PARAM_APPNAME = "param.appname";
    public static final String PARAM_AUTHOR = "param.authnamewatermark";
    public static final String PARAM_EMAIL = "param.email";
    public static final String PARAM_COMPANY = "param.company";
    public static final String PARAM_ICON = "param.icon";
    public static final String PARAM_SUMMARY = "param.summary";
    public static final String PARAM_SCREENSHOT = "param.screenshot";
    public static final String PARAM_DESCRIPTION = "param.description";
    public static final String PARAM_VERSION = "param.version";
    public static final String PARAM_PRODUCTS_NAME = "param.products.name";
    public static final String PARAM_PRODUCTS_ID = "param.products.id";
    public static final String PARAM_PRODUCTS_VERSION = "param.products.version";
    public static final String PARAM_PLATFROMS = "param.platforms";

    /**
     * Character limit for the summary field; the limits below apply to the name, author, email and
     * company fields.
     */
    private static final int MAX_CHARS = 140;
    private static final int MAX_APP_NAME_LENGTH = 60;
    private static final int MAX_AUTHOR_NAME_LENGTH = 42;
    private static final int MAX_EMAIL_ADDRESS_LENGTH = 42;
    private static final int MAX_COMPANY_NAME_LENGTH = 42;

    /**
     * Param handles fetched from the configuration's target in initializeComponents; products ID
     * and version have no widget of their own.
     */
    private Param fParamAppname;
    private Param fParamAuthor;
    private Param fParamEmail;
    private Param fParamCompany;
    private Param fParamIcon;
    private Param fParamSummary;
    private Param fParamScreenshot;
    private Param fParamDescription;
    private Param fParamVersion;
    private Param fParamProducts;
    private Param fParamProductsID;
    private Param fParamProductsVersion;
    private Param fParamPlatforms;

    /**
     * Components returned by the binder; the hyperlink handlers switch their visibility, so they
     * must be assigned before any link can be clicked.
     */
    private Component fParamAppnameComponent;
    private Component fParamAuthorComponent;
    private Component fParamEmailComponent;
    private Component fParamCompanyComponent;
    private Component fParamIconComponent;
    private Component fParamSummaryComponent;
    private Component fParamScreenshotComponent;
    private Component fParamDescriptionComponent;
    private Component fParamVersionComponent;
    private Component fParamProductsComponent;
    private Component fParamPlatformsComponent;

    /**
     * Show and hide link pairs; within each pair exactly one link is visible at a time.
     */
    private HyperlinkTextLabel fShowContact;
    private HyperlinkTextLabel fHideContact;
    private JComponent fVersionLabel;
    private HyperlinkTextLabel fShowAdvOptions;
    private HyperlinkTextLabel fHideAdvOptions;

    /*
     * Constructor containing client reference, and main panel settings
     * @param <AppsProjectClient>
     */
    AppAuthoringPanel( final AppsProjectClient client ) {

        // Only the frame of the outer panel is set up here; its content is added later in
        // setConfiguration.
        fClient = client;
        fPanel = new MJPanel( new BorderLayout() );
        fPanel.setBackground( SectionPanel.APP_BACKGROUND );

        // Dotted border of base panel
        fPanel.setBorder( new DottedLine() );
    }

    /*
     * Initialize all params to appropriate widgets
     * @param <Configuration>
     */

    private void initializeComponents( final Configuration configuration ) {
        // The binder both builds each widget and keeps the param-to-widget mapping, which the
        // casts below read back through get to set character limits.
        final ParamWidgetBinder widgetBinder = fClient.getWidgetBinder();

        // Appname
        fParamAppname = configuration.getTarget().getParam( PARAM_APPNAME );
        // createAndRegister returns the Swing component, while the widget object itself is fetched
        // with get; the cast assumes the binder made a StringWidget for this param.
        fParamAppnameComponent = widgetBinder.createAndRegister( fParamAppname );
        ((StringWidget) widgetBinder.get( fParamAppname )).setCharacterLimit( MAX_APP_NAME_LENGTH );
        setComponentProperties( fParamAppnameComponent );

        // Add the listener to the textfield
        if( widgetBinder.get( fParamAppname ) instanceof WatermarkedStringWidget ) {
            final WatermarkedStringWidget appnameWidget = (WatermarkedStringWidget) widgetBinder.get( fParamAppname );

            appnameWidget.getField().addFocusListener( new FocusListener() {
                @Override
                public void focusGained( FocusEvent e ) {

                }

                // Get desired filename from appname param and set filename on focusLost
                @Override
                public void focusLost( FocusEvent e ) {
                    // Reads the name back from the configuration instead of the widget; if the
                    // client, project, configuration or param value is missing, renaming is
                    // skipped.
                    if( (fClient != null) && (fClient.getProject() != null)
                                    && (fClient.getProject().getConfiguration() != null
                                                    && fClient.getProject().getConfiguration().getParamAsString(
                                                                    PARAM_APPNAME ) != null) ) {
                        final File oldFile = fClient.getProject().getFile();
                        final String appname = fClient.getProject().getConfiguration().getParamAsString( PARAM_APPNAME )
                                        .trim();

                        // Example: old file /work/Old.prj and name "  My App " give /work/My
                        // App.prj. With no old file the parent is null and the result is the
                        // relative "My App.prj". A blank name yields null, which returns below
                        // without changes.
                        final File newFile = (appname.length() == 0) ? null
                                        : new File( (oldFile == null) ? null : oldFile.getParentFile(),
                                                        appname + ".prj" );
                        // Nothing happens when the name resolves to the project's current file.
                        if( (newFile == null) || ((oldFile != null) && FileUtils.areFilesTheSame( newFile, oldFile )) ) {
                            return;
                        }
                        // If the user declines, the field text goes back to the old file name
                        // without its ".prj" part (Old.prj gives Old), or to empty when the
                        // project has no file, and the project file is left unchanged.
                        if( newFile.exists() ) {
                            // Displays a warning that a project with the same name already exists
                            final int approval = MJOptionPane.showConfirmDialog( fClient,
                                            BuiltInResources.getString( "appname.project.exists" ),
                                            BuiltInResources.getString( "appname.project.rename" ),
                                            JOptionPane.YES_NO_OPTION );
                            // Only an explicit Yes points the project at the existing file. Any
                            // other answer, including closing the dialog, cancels the rename.
                            if( approval != JOptionPane.YES_OPTION ) {
                                // Rollback changes
                                appnameWidget
                                                .setData( (oldFile == null) ? ""
                                                                : oldFile.getName().substring( 0,
                                                                                oldFile.getName().indexOf( ".prj" ) ) );
                                return;
                            }
                        }
                        // Set the new file name on the project
                        fClient.getProject().setFile( newFile );
                        // Save the file path in the prefs
                        ProjectPrefs.LAST_OPEN_FILE.set( newFile.getAbsolutePath() );
                    }
                }
            } );
        }

        // Icon
        iconPanel = new MJPanel();
        iconPanel.setBackground( SectionPanel.APP_BACKGROUND );
        iconPanel.setLayout( new BorderLayout() );
        // Icon and screenshot use picker widgets built here and handed to register instead of
        // createAndRegister, so the binder still maps these params to their widgets.
        fParamIcon = configuration.getTarget().getParam( PARAM_ICON );
        final ParamWidget iconWidget = new IconPicker( fParamIcon, configuration.getProject() );
        widgetBinder.register( fParamIcon, iconWidget );
        fParamIconComponent = iconWidget.getComponent();
        iconPanel.add( fParamIconComponent, BorderLayout.CENTER );

        // Author
        fParamAuthor = configuration.getTarget().getParam( PARAM_AUTHOR );
        fParamAuthorComponent = widgetBinder.createAndRegister( fParamAuthor );
        ((StringWidget) widgetBinder.get( fParamAuthor )).setCharacterLimit( MAX_AUTHOR_NAME_LENGTH );
        setComponentProperties( fParamAuthorComponent );

        // Screenshot
        screenshotPanel = new MJPanel();
        screenshotPanel.setBackground( SectionPanel.APP_BACKGROUND );
        screenshotPanel.setLayout( new BorderLayout() );
        fParamScreenshot = configuration.getTarget().getParam( PARAM_SCREENSHOT );
        final ParamWidget screenshotWidget = new ScreenshotPicker( fParamScreenshot, configuration.getProject() );
        widgetBinder.register( fParamScreenshot, screenshotWidget );
        fParamScreenshotComponent = screenshotWidget.getComponent();
        // A minimum of 30x30 and a preferred size of 160x30 size the screenshot picker inside its
        // BorderLayout holder, which spans three columns and three rows of the main grid.
        fParamScreenshotComponent.setMinimumSize( new Dimension( 30, 30 ) );
        fParamScreenshotComponent.setPreferredSize( new Dimension( 160, 30 ) );
        screenshotPanel.add( fParamScreenshotComponent );

        additionalInfoPanel = new MJPanel();
        additionalInfoPanel.setOpaque( false );
        additionalInfoPanel.setLayout( new GridBagLayout() );
        // One constraints object is reused for all four rows of additionalInfoPanel, so any field
        // set once, such as weightx = 1, carries into later rows unless it is reassigned.
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        setComponentProperties( fParamAuthorComponent );
        // Button for Additional Contact Information.
        fShowContact = new HyperlinkTextLabel( BuiltInResources.getString( "details.showcontact" ),
                        new HyperlinkTextLabel.HyperlinkHandler() {
                            @Override
                            public void processHyperlink( final String sHyperlink ) {
                                // Showing the contact fields swaps the show link for the hide link
                                // and moves focus to email, so focus lands in the newly shown
                                // area.
                                fShowContact.getComponent().setVisible( false );
                                fParamEmailComponent.setVisible( true );
                                fParamCompanyComponent.setVisible( true );
                                fHideContact.getComponent().setVisible( true );
                                fParamEmailComponent.requestFocusInWindow();
                            }
                        }, false );
        fShowContact.setHyperlinkColor( new Color( 93, 134, 178 ) );
        fShowContact.setFontColor( new Color( 93, 134, 178 ) );
        fShowContact.getComponent().setName( "sally.show.additional.contact.info.button" );

        fHideContact = new HyperlinkTextLabel( BuiltInResources.getString( "details.hidecontact" ),
                        new HyperlinkTextLabel.HyperlinkHandler() {
                            @Override
                            public void processHyperlink( final String sHyperlink ) {
                                // Hiding moves focus to the summary field, which stays visible, so
                                // focus is not left in a hidden email or company field.
                                fHideContact.getComponent().setVisible( false );
                                fShowContact.getComponent().setVisible( true );
                                fParamEmailComponent.setVisible( false );
                                fParamCompanyComponent.setVisible( false );
                                fParamSummaryComponent.requestFocusInWindow();
                            }
                        }, false );
        fHideContact.setHyperlinkColor( new Color( 93, 134, 178 ) );
        fHideContact.setFontColor( new Color( 93, 134, 178 ) );
        fHideContact.getComponent().setName( "sally.hide.additional.contact.info.button" );
        // Only the show link is visible at first, matching the hidden email and company fields.
        fHideContact.getComponent().setVisible( false );

        fParamEmail = configuration.getTarget().getParam( PARAM_EMAIL );
        fParamEmailComponent = widgetBinder.createAndRegister( fParamEmail );
        ((StringWidget) widgetBinder.get( fParamEmail )).setCharacterLimit( MAX_EMAIL_ADDRESS_LENGTH );
        fParamEmailComponent.setVisible( false );

        // additionalInfoPanel rows: 0 email, 1 company, 2 hide link (columns 1 to 2,
        // right-aligned), 3 summary. The summary stays visible while rows 0 to 2 start hidden.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets( 5, 0, 0, 0 );
        additionalInfoPanel.add( fParamEmailComponent, gridBagConstraints );

        // Company
        fParamCompany = configuration.getTarget().getParam( PARAM_COMPANY );
        // The cast assumes the binder made a WatermarkedStringWidget for company; the summary and
        // description casts below assume the same.
        fParamCompanyComponent = widgetBinder.createAndRegister( fParamCompany );
        ((WatermarkedStringWidget) widgetBinder.get( fParamCompany ))
                        .setCharacterLimit( MAX_COMPANY_NAME_LENGTH );
        fParamCompanyComponent.setVisible( false );

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets( 5, 0, 0, 0 );
        additionalInfoPanel.add( fParamCompanyComponent, gridBagConstraints );

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets( 0, 0, 0, 0 );
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        additionalInfoPanel.add( fHideContact.getComponent(), gridBagConstraints );

        // Summary
        fParamSummary = configuration.getTarget().getParam( PARAM_SUMMARY );
        // The summary is limited to MAX_CHARS, that is 140 characters.
        fParamSummaryComponent = widgetBinder.createAndRegister( fParamSummary );
        ((WatermarkedStringWidget) widgetBinder.get( fParamSummary )).setCharacterLimit( MAX_CHARS );

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets( 0, 0, 0, 0 );
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        additionalInfoPanel.add( fParamSummaryComponent, gridBagConstraints );

        // Description
        fParamDescription = configuration.getTarget().getParam( PARAM_DESCRIPTION );
        fParamDescriptionComponent = widgetBinder.createAndRegister( fParamDescription );
        // Preferred and maximum are both 400x80, so the description area does not grow past that
        // size.
        fParamDescriptionComponent.setPreferredSize( new Dimension( 400, 80 ) );
        fParamDescriptionComponent.setMaximumSize( new Dimension( 400, 80 ) );
        final WatermarkedStringWidget descriptionWidget = (WatermarkedStringWidget) widgetBinder.get( fParamDescription );

        // The markup panel wraps the same description widget, and createPanel places it in the row
        // directly above the description field.
        fFormatIconPanel = new MarkupableStringPanel( descriptionWidget );

        // Version
        fVersionPanel = new MJPanel();
        fVersionPanel.setLayout( new GridBagLayout() );
        // Row 0 holds the version label and row 1 the field. Because this object is reused, gridx
        // = 0, weighty = 1 and fill carry from row 0 into row 1.
        final GridBagConstraints constraints2 = new GridBagConstraints();
        fParamVersion = configuration.getTarget().getParam( PARAM_VERSION );
        fParamVersionComponent = widgetBinder.createAndRegister( fParamVersion );

        constraints2.gridy = 0;
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        constraints2.gridx = 0;
        constraints2.weighty = 1;
        constraints2.ipady = 5;
        constraints2.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints2.fill = GridBagConstraints.HORIZONTAL;

        fVersionLabel = new DescriptionLabel( BuiltInResources.getString( "details.version" ) ).getComponent();
        fVersionPanel.add( fVersionLabel, constraints2 );

        constraints2.gridy = 1;
        constraints2.weightx = 1;
        constraints2.ipady = 0;
        constraints2.anchor = GridBagConstraints.LAST_LINE_START;
        // The cast below assumes the version component is an MJPanel whose first child is the text
        // field. Its border is replaced with 8 pixels of left padding inside the panel's light
        // gray line border.
        constraints2.fill = GridBagConstraints.HORIZONTAL;
        ((ValidatableTextField) ((MJPanel) fParamVersionComponent).getComponent( 0 )).setBorder( BorderFactory
                        .createEmptyBorder( 2, 8, 3, 0 ) );
        fVersionPanel.add( fParamVersionComponent, constraints2 );
        fVersionPanel.setBorder( BorderFactory.createLineBorder( Color.LIGHT_GRAY, 1 ) );

        // Button for Advanced Options.
        fShowAdvOptions = new HyperlinkTextLabel( BuiltInResources.getString( "details.showadvopt" ),
                        new HyperlinkTextLabel.HyperlinkHandler() {
                            @Override
                            public void processHyperlink( final String sHyperlink ) {
                                // Unlike the contact links, the advanced links do not move focus;
                                // they only swap which link shows and show or hide the products
                                // and platforms lists.
                                fParamPlatformsComponent.setVisible( true );
                                fParamProductsComponent.setVisible( true );
                                fHideAdvOptions.getComponent().setVisible( true );
                                fShowAdvOptions.getComponent().setVisible( false );
                            }
                        }, false );
        fShowAdvOptions.setHyperlinkColor( new Color( 93, 134, 178 ) );
        fShowAdvOptions.setFontColor( new Color( 93, 134, 178 ) );
        fHideAdvOptions = new HyperlinkTextLabel( BuiltInResources.getString( "details.hideadvopt" ),
                        new HyperlinkTextLabel.HyperlinkHandler() {
                            @Override
                            public void processHyperlink( final String sHyperlink ) {
                                fParamPlatformsComponent.setVisible( false );
                                fParamProductsComponent.setVisible( false );
                                fShowAdvOptions.getComponent().setVisible( true );
                                fHideAdvOptions.getComponent().setVisible( false );
                            }
                        }, false );
        fHideAdvOptions.setHyperlinkColor( new Color( 93, 134, 178 ) );
        fHideAdvOptions.setFontColor( new Color( 93, 134, 178 ) );
        // As with the contact links, only the show link is visible at first, since both lists
        // start hidden.
        fHideAdvOptions.getComponent().setVisible( false );

        // Products
        fParamProducts = configuration.getTarget().getParam( PARAM_PRODUCTS_NAME );
        // Only the product names get a widget; IDs and versions are fetched as params and written
        // only through setProducts. The widget shows the "details.noproducts" text when its list
        // is empty.
        fParamProductsComponent = widgetBinder.createAndRegister( fParamProducts );
        ((CustomStringListWidget) (CustomStringListWidget) widgetBinder.get( fParamProducts ))
                        .setZeroLenghtLabel( BuiltInResources.getString( "details.noproducts" ) );
        fParamProductsComponent.setVisible( false );
        fParamProductsID = configuration.getTarget().getParam( PARAM_PRODUCTS_ID );
        fParamProductsVersion = configuration.getTarget().getParam( PARAM_PRODUCTS_VERSION );
        // Platforms
        fParamPlatforms = configuration.getTarget().getParam( PARAM_PLATFROMS );
        // The platforms widget shows the "details.platforms" text when its list is empty.
        fParamPlatformsComponent = widgetBinder.createAndRegister( fParamPlatforms );
        ((CustomStringListWidget) (CustomStringListWidget) widgetBinder.get( fParamPlatforms ))
                        .setZeroLenghtLabel( BuiltInResources.getString( "details.platforms" ) );
        fParamPlatformsComponent.setVisible( false );

        // remove the borders of the buttons.
        fShowContact.getComponent().setBorder( BorderFactory.createEmptyBorder() );
        fHideContact.getComponent().setBorder( BorderFactory.createEmptyBorder() );
        fShowAdvOptions.getComponent().setBorder( BorderFactory.createEmptyBorder() );
        fHideAdvOptions.getComponent().setBorder( BorderFactory.createEmptyBorder() );
    }

    @Override
    public Component getComponent() {
        return fPanel;
    }

    /*
     * Method to dispose of the panel
     */
    @Override
    public void dispose() {
        // Only hides the outer panel; its children and the binder registrations stay in place,
        // whereas close removes the children.
        fPanel.setVisible( false );
    }

    /*
     * Insert sub-panels here
     * @param <MJPanel>
     */
    private void createPanel( final MJPanel mainPanel ) {
        // Main Grid of panel
        final FormLayout mainLayout = new FormLayout(
                        "10dlu:none, left:d:none, 5dlu:none, left:d:grow, 5dlu:none, left:pref:none, right:pref:grow, 10dlu:none",
                        "10dlu:none, center:d:none, 10dlu:none, top:d:none, top:pref:none, top:d:none, 10dlu:none, center:d:none, top:d:none, 10dlu:none, top:d:none, 11dlu:none, top:d:none, top:min:none, 10dlu:none, top:min:none, top:d:none, 5dlu:grow" );
        // Columns 1, 3, 5 and 8 are fixed gaps, leaving columns 2, 4, 6 and 7 for content, and
        // columns 4 and 7 take extra width. Rows 1, 3, 7, 10 and 15 are gaps, and the last row
        // (5dlu:grow) takes extra height so the content stays at the top.
        final CellConstraints cc = new CellConstraints();
        mainPanel.setLayout( mainLayout );

        // Rows: 2 holds icon and name (the name spans columns 4 to 7); 4 to 6 hold the screenshot
        // on the left, with author, show-contact link and contact panel on the right; 8 markup
        // bar; 9 description; 11 version; 12 show-advanced link; 14 products; 16 platforms; 17
        // hide-advanced link.
        mainPanel.add( iconPanel, cc.xy( 2, 2 ) );
        mainPanel.add( fParamAppnameComponent, cc.xyw( 4, 2, 4 ) );
        mainPanel.add( fParamAuthorComponent, cc.xyw( 6, 4, 2 ) );
        mainPanel.add( fShowContact.getComponent(), cc.xyw( 7, 5, 1 ) );
        mainPanel.add( additionalInfoPanel, cc.xyw( 6, 6, 2 ) );
        // xywh(2, 4, 3, 3) covers columns 2 to 4 and rows 4 to 6, beside the author block in
        // columns 6 and 7.
        mainPanel.add( screenshotPanel, cc.xywh( 2, 4, 3, 3 ) );
        mainPanel.add( fFormatIconPanel, cc.xyw( 2, 8, 6 ) );
        mainPanel.add( fParamDescriptionComponent, cc.xyw( 2, 9, 6 ) );
        mainPanel.add( fVersionPanel, cc.xyw( 2, 11, 6 ) );
        mainPanel.add( fShowAdvOptions.getComponent(), cc.xyw( 7, 12, 1 ) );
        mainPanel.add( fParamProductsComponent, cc.xyw( 2, 14, 6 ) );
        mainPanel.add( fParamPlatformsComponent, cc.xyw( 2, 16, 6 ) );
        mainPanel.add( fHideAdvOptions.getComponent(), cc.xyw( 7, 17, 1 ) );
    }

    public void setConfiguration( final Project project ) {

        // The look and feel is set before any component is created, because Swing components pick
        // up their UI delegates when they are constructed.
        PlafUtils.setLookAndFeel();

        final MJScrollPane scrollPane = new MJScrollPane();
        final MJPanel mainPanel = new MJPanel();

        scrollPane.getViewport().add( mainPanel );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

        // initializeComponents must run before createPanel, which adds the fields it assigns; in
        // the reverse order createPanel would add null components.
        initializeComponents( project.getConfiguration() );
        createPanel( mainPanel );

        scrollPane.setBackground( SectionPanel.APP_BACKGROUND );
        mainPanel.setBackground( SectionPanel.APP_BACKGROUND );

        // Add to panel
        fPanel.add( scrollPane, BorderLayout.CENTER );
    }

    /*
     * Allows component on panel to become italic and gray
     * @param <Component>
     */
    private void setComponentProperties( final Component component ) {
        // Used for the app name and author components: gray, italic, 24-point Arial.
        component.setForeground( Color.GRAY );
        component.setFont( new Font( "Arial", Font.ITALIC, 24 ) );
    }

    void setPlatforms( final Set<String> platforms ) {
        // The set is copied into a list in the set's own iteration order, so a HashSet gives no
        // fixed order while a sorted set keeps its sorting.
        fClient.getProject().getConfiguration()
                        .setParamAsStringList( PARAM_PLATFROMS, new ArrayList<String>( platforms ) );
    }

    void setProducts( final List<String> names, final List<String> pids, final List<String> versions ) {
        // The three lists are stored under three separate keys of the current configuration, each
        // in the order given.
        fClient.getProject().getConfiguration().setParamAsStringList( PARAM_PRODUCTS_NAME, names );
        fClient.getProject().getConfiguration().setParamAsStringList( PARAM_PRODUCTS_ID, pids );
        fClient.getProject().getConfiguration().setParamAsStringList( PARAM_PRODUCTS_VERSION, versions );
    }

    public void close() {
        // The removal runs on the Swing event thread, where Swing component changes belong;
        // invalidate marks the now empty panel for a new layout.
        MJUtilities.runOnEventDispatchThread( new Runnable() {

            @Override
            public void run() {
                fPanel.removeAll();
                fPanel.invalidate();
            }
        } );
    }

}

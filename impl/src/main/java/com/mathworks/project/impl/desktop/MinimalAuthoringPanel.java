/*
 * Builds a one-row authoring strip that binds the target's application name param, an optional
 * icon picker and an optional version field to a project configuration through a
 * ParamWidgetBinder. A setConfiguration overload must run first: it calls initializeComponents,
 * which looks up the params and creates or registers their widgets into fields, then createPanel,
 * which reads those fields to lay out the row, and finally puts the row into the outer
 * BorderLayout panel that getComponent returns. close empties that outer panel on the event
 * dispatch thread, while dispose only hides it.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.IconPicker;
import com.mathworks.project.impl.settingsui.ParamWidgetBinder;
import com.mathworks.project.impl.settingsui.StringWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MinimalAuthoringPanel implements ProjectComponent
{   
    /* GUI elements: */
    private MJPanel fPanel = new MJPanel(new BorderLayout());
    /**
     * Holds the icon picker's component and stays null when no picker is given; createPanel relies
     * on that null to let the name field take over the icon column.
     */
    private MJPanel fIconPanel;

    /**
     * Param keys on the target: PARAM_ICONS is the param the picker is bound to, while PARAM_ICON
     * receives the picker's chosen file each time its selection changes.
     */
    public static final String PARAM_APPNAME = "param.appname";
    public static final String PARAM_ICON    = "param.icon";
    public static final String PARAM_ICONS   = "param.icons";
    public static final String PARAM_VERSION = "param.version";
    
    /* The maximum length of the application name parameter: */
    private static final int MAX_APP_NAME_LENGTH = 60;
    
    /* Parameters edited by this panel: */
    private Param fParamAppname;
    private Param fParamIcons;
    private Param fParamVersion;
    
    /**
     * Filled by initializeComponents and read by createPanel; the icon and version components stay
     * null when those editors are not requested, and createPanel then leaves their cells out.
     */
    private Component fParamAppnameComponent;
    private Component fParamIconComponent;
    private Component fParamVersionComponent;
    
    private void initializeComponents(final Configuration configuration, ParamWidgetBinder binder, final IconPicker paramIconsWidget, boolean versionEditor)
    {
        /* Create the application name controls: */
        fParamAppname = configuration.getTarget().getParam(PARAM_APPNAME);
        fParamAppnameComponent = binder.createAndRegister(fParamAppname);
        StringWidget fParamAppnameWidget = (StringWidget) binder.get(fParamAppname);
        // The widget is reset to the configuration's name only when the stored app name matches
        // neither that name nor the param's default evaluated for the project; with name "calc", a
        // stored "calc" or the default is kept, but a stored "other" becomes "calc".
        if (!(configuration.getName().equals(configuration.getParamAsString(PARAM_APPNAME)) 
                ||
                configuration.getParamAsString(PARAM_APPNAME).equals(fParamAppname.evaluateDefault(configuration.getProject()))
             )
            )
        {
            fParamAppnameWidget.setData(configuration.getName());
        }
        // The 60-character cap is applied after any reset above.
        fParamAppnameWidget.setCharacterLimit(MAX_APP_NAME_LENGTH);
        
        /* Create the icon controls (if requested). */
        if (paramIconsWidget != null)
        {
            fIconPanel = new MJPanel();
            fIconPanel.setBackground(ResourceUtils.APP_BACKGROUND);
            fIconPanel.setLayout(new BorderLayout());
            // A null selection is ignored, so clearing the picker leaves the last file written to
            // PARAM_ICON in place.
            paramIconsWidget.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    if (paramIconsWidget.getData() != null)
                    {
                        configuration.setParamAsFile(PARAM_ICON, paramIconsWidget.getData());
                    }
                }
            });
            fParamIcons = configuration.getTarget().getParam(PARAM_ICONS);
            // The caller's picker is registered with the binder rather than created by it, so the
            // binder ties that picker to PARAM_ICONS.
            binder.register(fParamIcons, paramIconsWidget);
            fParamIconComponent = paramIconsWidget.getComponent();
            fIconPanel.add(fParamIconComponent, BorderLayout.CENTER);
        }
        
        /* Create the version editor controls (if requested). */
        if (versionEditor)
        {
            fParamVersion = configuration.getTarget().getParam(PARAM_VERSION);
            fParamVersionComponent = binder.createAndRegister(fParamVersion);
        }
        
    }
    
    /*
     * Creates the main panel. 
     */
    private MJPanel createPanel()
    {
        MJPanel panel = new MJPanel();
        // Four columns hold the icon, a 1dlu gap, the growing name field and a right-aligned
        // version field; without an icon the name spans columns 1 to 3, gap included.
        panel.setLayout(new FormLayout("left:d:none, 1dlu:none, fill:d:grow, right:d:none",
                                       "center:d:none"));
        CellConstraints cc = new CellConstraints();
        if (fIconPanel == null) 
        {
            panel.add(fParamAppnameComponent, cc.xyw(1, 1, 3));
        }
        else
        {
            panel.add(fIconPanel, cc.xy(1,1));
            panel.add(fParamAppnameComponent, cc.xy(3, 1));
        }
        if(fParamVersionComponent != null)
        {
            panel.add(fParamVersionComponent, cc.xy(4, 1));
        }
        return panel;
    }
    
    /**
     * Sets the configuration that will underly this panel.
     */
    public void setConfiguration(Project project, ParamWidgetBinder binder, final IconPicker paramIconsWidget, boolean versionEditor, Color bgColor)
    {
        // initializeComponents must run before createPanel, because the layout reads the component
        // fields it fills.
        Configuration configuration = project.getConfiguration();
        /* Build the components in the panel: */
        initializeComponents(configuration, binder, paramIconsWidget, versionEditor);
        /* Put the components into a panel: */
        MJPanel panel = createPanel();
        panel.setBackground(bgColor);
        /* Add the component */
        fPanel.add(panel, BorderLayout.CENTER);
    }
    
    /** 
     * Sets the configuration that will underly this panel, always including the version editor.
     */   
    public void setConfiguration(Project project, ParamWidgetBinder binder, final IconPicker paramIconsWidget, Color bgColor)
    {
        // Same sequence as the overload above, with the version editor forced on.
        Configuration configuration = project.getConfiguration();
        /* Build the components in the panel: */
        initializeComponents(configuration, binder, paramIconsWidget, true);
        /* Put the components into a panel: */
        MJPanel panel = createPanel();
        panel.setBackground(bgColor);
        /* Add the component */
        fPanel.add(panel, BorderLayout.CENTER);
    }
    
    /**
     * Removes all components from this panel on the event dispatch thread.
     */
    public void close()
    {
        // Posting the removal to the event dispatch thread keeps these Swing calls on that thread
        // whichever thread calls close.
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                fPanel.removeAll();
                fPanel.invalidate();
            }
        });
    }
    
    @Override
    public Component getComponent()
    {
        return (Component)fPanel;
    }
    
    /**
     * Hides this panel.
     */
    @Override
    public void dispose()
    {
        // Only hides the outer panel; its children stay in place, unlike close, which removes
        // them.
        fPanel.setVisible(false);
    }
    
    /**
     * Returns the app name parameter.
     */
    public Param getAppnameParam()
    {
        // Null until a setConfiguration overload has run.
        return fParamAppname;
    }
}

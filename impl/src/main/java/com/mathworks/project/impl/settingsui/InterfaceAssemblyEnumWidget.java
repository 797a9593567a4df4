package com.mathworks.project.impl.settingsui;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.OptionListWithDefault;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Combo box widget whose options are the interfaces MATLAB's getNetInterfaces reports for the
 * assembly file in param.net.tsa.assembly. The chosen interface is stored under
 * param.net.saved.interface.
 */
public class InterfaceAssemblyEnumWidget extends AbstractParamWidget<String>
{
    private EnumWidgetStyle fStyle;
    private final Param fParam;
    private Project fProject;
    private JComboBox fComboBox;
    private String fSelectedKey;    
    private final JComponent fComponent;
    private final List<String> fKeys;
    private final List<JComponent> fEnableDisableComponents;
    private final ParameterRunnable<String> fSelector;
    private OptionListWithDefault fOptions;
    private PropertyChangeListener fFocusListener;
    private boolean fNeedRefresh;
    private static final String LOADING_MESSAGE = BuiltInResources.getString("enum.loading");
    private static final String PARAM_NET_SAVED_INTERFACE = "param.net.saved.interface";
    
    public static final String PARAM_NET_TSA_ASSEMBLY = "param.net.tsa.assembly";
    
    private boolean fSuspendFiringChangeEvents;
    private PropertyChangeListener fPropertyChangeListener;
    
    public InterfaceAssemblyEnumWidget(final EnumWidgetStyle style, final Param param, final boolean inline, Project project)
    {
        fStyle = style;
        fProject = project;
        
        fParam = param;
        fKeys = new ArrayList<String>();
        fEnableDisableComponents = new ArrayList<JComponent>();
        
        // When inline, preferred width is 10 and minimum width is 0, so the layout can shrink the
        // combo box to its column. Height is kept as computed.
        fComboBox = new JComboBox()
        {
            public Dimension getPreferredSize()
            {
                if (inline){
                    return new Dimension(10, (int)super.getPreferredSize().getHeight());
                }
                
                return super.getPreferredSize();
            }
            
            public Dimension getMinimumSize()
            {
                if (inline){
                    return new Dimension(0, (int)super.getMinimumSize().getHeight());
                }
                
                return super.getPreferredSize();
            }
        };
        
        fComboBox.setName(fParam.getKey() + ".combobox"); //$NON-NLS-1$
        
        fComboBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
               Object selectedItem = fComboBox.getSelectedItem();
                // Item events arrive for both deselection and selection. Only the selected item
                // with a valid index is handled. The loading placeholder is matched by reference
                // to the constant and ignored.
                if(e.getItem() == selectedItem && fComboBox.getSelectedIndex() >= 0 && selectedItem != LOADING_MESSAGE){
                        // fKeys must stay in the same order as the combo box items for this index
                        // lookup to work.
                        fSelectedKey = fKeys.get(fComboBox.getSelectedIndex());
                        fireListeners();
                        setData(fSelectedKey);
                }
            }
            
        });
        
        // If the config allows arbitrary values, an unknown value is added to both fKeys and the
        // combo box. While the options are uninitialized, the loading message is shown in its
        // place.
        fSelector = new ParameterRunnable<String>()
        {
            @Override
            public void run(String value)
            {
                if (fProject.getConfiguration().isArbitraryEnumValueAllowed(fParam.getKey()))
                {
                    if (fKeys.indexOf(value) < 0)
                    {
                        fKeys.add(value);
                        fComboBox.addItem(value);
                    }
                }
                if (fOptions != null && Configuration.isUninitialized(fOptions))
                {
                    fComboBox.setSelectedItem(LOADING_MESSAGE);
                }
                else
                {
                    fComboBox.setSelectedItem(value);
                }
            }
        };
        
        // Refresh the param options when the owning window regains focus.
        registerFocusListener();
        fComponent = fComboBox;
        
        // Reloads the interface list whenever the assembly param changes, but only when it
        // resolves to a file.
        fPropertyChangeListener = new PropertyChangeListener(){

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if(evt.getPropertyName().equals(PARAM_NET_TSA_ASSEMBLY)){
                    File assemblyFile  = fProject.getConfiguration().getParamAsFile(PARAM_NET_TSA_ASSEMBLY);
                    if (assemblyFile != null)
                    {
                        callGetNetInterfaceWrapper();
                        
                    }
                }
                
            }
            
        };
        
        fProject.addPropertyChangeListener(fPropertyChangeListener);
        
        // The first load runs only if a non-empty assembly path is already saved.
        File assemblyOld = null;
        if(fProject.getConfiguration().getParamAsFile(PARAM_NET_TSA_ASSEMBLY) != null){
            assemblyOld = fProject.getConfiguration().getParamAsFile(PARAM_NET_TSA_ASSEMBLY);    
        }     
        
        if ( assemblyOld != null )
        {
            if( ! assemblyOld.getPath().isEmpty())
            {
                callGetNetInterfaceWrapper();
            }
        }
        
    }
    
    /**
     * Asks MATLAB for the interfaces asynchronously. No result, or an exception, leaves the combo
     * box as it was.
     */
    private void callGetNetInterfaceWrapper()
    {
        /*Use getNetInterfaces to generate the combobox options */
        String assemblyPath = fProject.getConfiguration().getParamAsFile(PARAM_NET_TSA_ASSEMBLY).getAbsolutePath();
        // The two outputs are a String[] of interface names and the preferred interface.
        final MatlabFevalRequest request = new MatlabFevalRequest(
                                                "getNetInterfaces", //$NON-NLS-1$
                                                2, // Number of outputs
                                                new Object[] {assemblyPath});
        final FutureFevalResult result = MvmContext.get().getExecutor().submit(request);
        final MvmSwingWorker worker = new MvmSwingWorker<Object[]>(result)
        {
            private Object[] answer;
            
            @Override
            protected void done()
            {
                try
                {
                    answer = (Object[]) result.get();
                    
                    if(answer == null || answer.length == 0){
                        return;
                    }
                    
                        String[] answerInterfaces = (String[])answer[0];   
                        List<String> interfaceCombobox = new ArrayList<String>();

                        Collections.addAll(interfaceCombobox, answerInterfaces);

                        String interfacePrefSelection = (String)answer[1];

                        updateComboBox(interfaceCombobox, interfacePrefSelection);
                }
                catch (MvmExecutionException exception)
                {
                    exception.printStackTrace();
                }
                catch (InterruptedException exception)
                {
                    exception.printStackTrace();
                }
                
            } 
        
    };
    
        worker.runWhenReady();
    }

    /**
     * Each name is its own key, so the displayed item and the stored key are the same string.
     */
    private void updateComboBox(List<String> interfaceCombobox, String interfacePrefSelection)
    {
        
        Map<String,String> genList = new HashMap<String,String>();
            for(String interfaceName : interfaceCombobox){
                genList.put(interfaceName, interfaceName);
            }
       
        OptionListWithDefault genOptions = new OptionListWithDefault(genList, interfacePrefSelection);
        // A previously saved interface is applied before the options are replaced. updateOptions
        // then keeps it through fSelectedKey.
        if(fProject.getConfiguration().getParamAsString(PARAM_NET_SAVED_INTERFACE) != null
                && !fProject.getConfiguration().getParamAsString(PARAM_NET_SAVED_INTERFACE).isEmpty()){
            if(fSelectedKey == null)
            fSelectedKey = new String();
            
            fSelectedKey = fProject.getConfiguration().getParamAsString(PARAM_NET_SAVED_INTERFACE);
            fSelector.run(fSelectedKey);
            fComboBox.setSelectedItem(fSelectedKey);
        }
        updateOptions(genOptions);
    }


    /**
     * Rebuilds the list on the event dispatch thread. The selection comes from fSelectedKey, then
     * the param's config value, then the option default.
     */
    private void updateOptions(final OptionListWithDefault optionsWithDefault)
    {
    
            MJUtilities.runOnEventDispatchThread(new Runnable()
            {           
                public void run()
                {
                    fOptions = optionsWithDefault;
                    final Map<String, String> options = optionsWithDefault.getOptions();
                    String selectedKey = fSelectedKey;
                    final String config = fProject.getConfiguration().getParamAsString(fParam.getKey());
                    if ((selectedKey == null || selectedKey.length() == 0) && config != null)
                    {
                        // Rely on config param as a safety net
                        selectedKey = config;	
                    }	
                    // Select the default value whenever the param is internally inconsistent.
                    if (selectedKey == null || (!options.containsKey(selectedKey) && !fProject.getConfiguration().isArbitraryEnumValueAllowed(fParam.getKey())) )
                    {
                        selectedKey = optionsWithDefault.getDefault();
                    }
                    
                    // Replace the old options with the updated ones.
                    fKeys.clear();
                    fKeys.addAll(options.keySet());
                    if (!fKeys.contains(selectedKey))
                    {
                    	// Allow for the fact that combo box selection may have been set interactively.
                    	// This may be a disabled message.
                        fKeys.add(selectedKey);
                    }
                    fEnableDisableComponents.clear();
                    // Rebuilding fires item events, and fireListeners is muted until the list is
                    // complete.
                    fSuspendFiringChangeEvents = true;
                    fComboBox.removeAllItems();   
                    
                    String disabledKey = (String)fParam.getInfrastructureAttributes().get("disable-msg"); //$NON-NLS-1$
    	            String disabledMessage = fProject.getConfiguration().getResourceString(disabledKey);
                    //Empty options list
                    if ( !fProject.getConfiguration().isParamEnabled(fParam.getKey()) &&
                    		disabledMessage != null && disabledMessage.length() > 0 &&                            
    	                    (options == null || 
    	                     options.values().isEmpty() || 
    	                    (options.values().size() == 1 && options.values().iterator().next().length() == 0)))
                    {
                        fComboBox.addItem(disabledMessage);
                        fComboBox.setSelectedItem(disabledMessage);
                    }
                    else if (Configuration.isUninitialized(optionsWithDefault))
                    {
                        fComboBox.addItem(LOADING_MESSAGE);
                        fComboBox.setSelectedItem(LOADING_MESSAGE);
                    }
                    if (Configuration.isUninitialized(optionsWithDefault) && fComboBox.getSelectedItem() != LOADING_MESSAGE)
                    {
                        fComboBox.addItem(LOADING_MESSAGE);
                        fComboBox.setSelectedItem(LOADING_MESSAGE);
                    }
                    for (String val : options.values())
                    {	
                        fComboBox.addItem(val);
                    }

                    // Any selection not among the options is still appended, so it can be shown.
                    if (!options.containsKey(selectedKey))
                    {
						// Always include the selected value in the selectable options list, even if it isn't in the set of available options.
                        fComboBox.addItem(selectedKey);
                    }
                    fSuspendFiringChangeEvents = false;
                    fEnableDisableComponents.add(fComboBox);
                    DetailedToolTip.install(fComboBox, fProject.getConfiguration(), fParam);
                    fComponent.setOpaque(false);
                    
                    // No data is written while only the loading placeholder is listed.
                    if(!Configuration.isUninitialized(optionsWithDefault)){
                        setData(selectedKey);
                        
                    }
                            
                }
            });

    }    
    
    /**
     * Suspends firing of change events while the combo box items
     * are being replaced.
     */
    @Override
    protected void fireListeners()
    {
        if (!fSuspendFiringChangeEvents)
        {
            super.fireListeners();
        }
    }
    
    /**
     * Marks the options stale when focus is outside this window. They are refreshed once when
     * focus returns, so edits made elsewhere show up.
     */
    private void registerFocusListener()
    {
        fFocusListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() !=
                    SwingUtilities.windowForComponent(fComponent))
                {
                    fNeedRefresh = true;
                }
                else
                {
                    if (fNeedRefresh)
                    {
                        fProject.getConfiguration().refreshParamOptions(fParam.getKey());
                        fNeedRefresh = false;
                    }
                }
            }
        };
    
        // KeyboardFocusManager is global and holds this listener until dispose removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", fFocusListener); //$NON-NLS-1$
    }
    
    /**
     * Removes every listener registered in the constructor so the project and focus manager stop
     * referencing this widget.
     */
    public void dispose()
    {
        super.dispose();
        if(fPropertyChangeListener != null){
            fProject.removePropertyChangeListener(fPropertyChangeListener);
        }
        for (Component c : fEnableDisableComponents)
        {
            DetailedToolTip.uninstall(c);
        }
        if (fFocusListener != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", fFocusListener); //$NON-NLS-1$
        }
    }
    
    /**
     * A null key still goes to the selector but is not saved as the interface.
     */
    public void setData(final String key)
    {
            fSelector.run(key);
            if(key != null)
                fProject.getConfiguration().setParamAsString(PARAM_NET_SAVED_INTERFACE,key);
    }

    public String getData()
    {
        return fSelectedKey;
    }


    public void setEnabled(boolean enabled)
    {
        for (JComponent c : fEnableDisableComponents)
        {
            c.setEnabled(enabled);
        }
    }

    public boolean isExternalLabelRequired()
    {
        // True only for the TSA_ASSEMBLY style.
        return fStyle == EnumWidgetStyle.TSA_ASSEMBLY;
    }

    public Component getComponent()
    {
        return fComponent;
    }

}

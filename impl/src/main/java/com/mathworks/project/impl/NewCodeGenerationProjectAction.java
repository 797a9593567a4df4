/*
 * Menu action that opens the new-or-open project dialog with the code-generation plugin keys from
 * PluginManager.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.project.impl.plugin.PluginManager;

import java.awt.event.ActionEvent;
import java.util.List;

public class NewCodeGenerationProjectAction extends MJAbstractAction {

    public NewCodeGenerationProjectAction() {
        super( BuiltInResources.getString( "action.newCodeGenerationProject" ) );
        setComponentName( "action.newCodeGenerationProject" );
    }

    public void actionPerformed( ActionEvent actionEvent ) {
        // The key list is fetched on every activation rather than once at construction.
        final List<String> pluginKeys = PluginManager.getCodeGenerationPluginKeys();
        NewOrOpenDialog.invoke(false, pluginKeys.toArray(new String[pluginKeys.size()]), true);
    }
}

/*
 * Menu action whose label and component name come from the "action.newDeploymentProject" key;
 * activating it opens the new-or-open project dialog for the "plugin.deploytool" plugin key.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJAbstractAction;

import java.awt.event.ActionEvent;

public class NewDeploymentProjectAction extends MJAbstractAction {

    public NewDeploymentProjectAction() {
        super( BuiltInResources.getString( "action.newDeploymentProject" ) );
        setComponentName( "action.newDeploymentProject" );
    }

    public void actionPerformed( ActionEvent actionEvent ) {
        NewOrOpenDialog.invoke( false, "plugin.deploytool" );
    }
}

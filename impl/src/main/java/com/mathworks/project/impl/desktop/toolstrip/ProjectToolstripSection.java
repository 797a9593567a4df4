/*
 * The shared contract for project toolstrip sections: report readiness to package, accept change
 * listeners, and switch their actions on or off.
 */
package com.mathworks.project.impl.desktop.toolstrip;

import com.mathworks.toolstrip.ToolstripSection;

import javax.swing.event.ChangeListener;

public interface ProjectToolstripSection extends ToolstripSection{

    public boolean readyForPackage();

    public void addChangeListener(ChangeListener changeListener);
    
    public void enableAction(boolean onOrOff);
}

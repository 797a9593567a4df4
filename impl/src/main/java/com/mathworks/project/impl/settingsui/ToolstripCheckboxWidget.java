/*
 * Wraps a toolstrip checkbox as a Boolean parameter widget. Both user clicks and setData notify
 * listeners, and getData reads the current selection state.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.toolstrip.components.TSCheckBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ToolstripCheckboxWidget extends AbstractParamWidget<Boolean> {
    private TSCheckBox fCheckbox;
    
    public ToolstripCheckboxWidget(Param param, final Project project, String label) {
        fCheckbox = new TSCheckBox(label);
        fCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireListeners();
            }
        });
        // The component name is the parameter key plus a fixed suffix.
        fCheckbox.setName(param.getKey() + ".checkbox");
        
        DetailedToolTip.install(fCheckbox, project.getConfiguration(), param);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Intentionally Blank
    }
    
    @Override
    public void setData(Boolean data) {
        // The value must not be null, because unboxing null throws NullPointerException. Listeners
        // are notified even when the state did not change.
        fCheckbox.setSelected(data.booleanValue());
        fireListeners();
    }

    @Override
    public Boolean getData() {
        return fCheckbox.isSelected();
    }

    @Override
    public Component getComponent() {
        return fCheckbox;
    }
}

/*
 * Wraps a toolstrip text field as a String parameter widget. Listeners fire on focus loss and on
 * setData, not on each keystroke. An error-severity validation message tints the field red and
 * replaces its tooltip with the message text. clearValidationMessage restores the tooltip captured
 * at construction and sets a fixed light grey background.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.toolstrip.components.TSTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ToolstripTextFieldWidget extends AbstractParamWidget<String> {
    private static final Color ERROR_COLOR = new Color(0xFF, 0xC8, 0xC8);
    
    private TSTextField fTextField;
    private String fTooltip;
    private boolean fHasError;
    
    public ToolstripTextFieldWidget(Param param, Project project) {
        fTextField = new TSTextField(12);
        fTextField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Ignore
            }
            public void focusLost(FocusEvent e) {
                fireListeners();    
            }
        });
        fTextField.setName(param.getKey() + ".field");
        
        DetailedToolTip.install(fTextField, project.getConfiguration(), param);
        // Captured after DetailedToolTip.install, so it holds the detailed tooltip that is
        // restored when an error is cleared.
        fTooltip = fTextField.getToolTipText();
        
        // While an error is set, entering or leaving the field with the mouse reapplies the error
        // tint.
        fTextField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if(fHasError) fTextField.setBackground(ERROR_COLOR);
            }
            @Override
            public void mouseExited(MouseEvent e) {
                if(fHasError) fTextField.setBackground(ERROR_COLOR);
            }
        });
    }

    @Override
    public boolean showValidationMessage(ValidationMessage message) {
        // Messages of other severities leave the state unchanged and return the current flag, so a
        // warning that follows an error still returns true.
        if(message.getSeverity().equals(Severity.ERROR)) {
            fHasError = true;
            fTextField.setBackground(ERROR_COLOR);
            fTextField.setToolTipText(message.getText());
        }
        return fHasError;
    }
    
    @Override
    public void clearValidationMessage() {
        fHasError = false;
        // Sets a fixed light grey, not whatever background the field had before the error.
        fTextField.setBackground( new Color(0xF8, 0xF8, 0xF8) );
        fTextField.setToolTipText(fTooltip);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Intentionally Blank
    }
    
    @Override
    public void setData(String data) {
        fTextField.setText(data);
        fireListeners();
    }
    
    public String getData() {
        return fTextField.getText();
    }

    @Override
    public Component getComponent() {
        return fTextField;
    }
}

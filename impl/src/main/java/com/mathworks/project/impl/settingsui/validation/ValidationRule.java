/*
 * Contract: each method returns an error message, or null when the input is acceptable.
 */
package com.mathworks.project.impl.settingsui.validation;

import java.awt.event.KeyEvent;

public interface ValidationRule
{
    public String getErrorMessage( KeyEvent event );
    public String getErrorMessage( String value );
}

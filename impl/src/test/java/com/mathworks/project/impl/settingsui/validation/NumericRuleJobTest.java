package com.mathworks.project.impl.settingsui.validation;

import com.mathworks.project.impl.BuiltInResources;

import org.junit.Test;

import java.text.MessageFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The bounds of a numeric setting: values above the maximum, and below a negative minimum, get the bounds
 * message; the bounds themselves pass.
 */
public class NumericRuleJobTest {

    @Test
    public void valuesOutsideTheBoundsGetTheBoundsMessage() {
        final NumericRule rule = new NumericRule(-5, 10, null);
        final String message = MessageFormat.format(BuiltInResources.getString("spinner.popup.bounds"), -5, 10);

        assertEquals(message, rule.getErrorMessage("11"));
        assertEquals(message, rule.getErrorMessage("-6"));
        assertEquals(message, rule.getErrorMessage("1x"));
        assertNull(rule.getErrorMessage("10"));
        assertNull(rule.getErrorMessage("-5"));
    }
}

/*
 * Wraps a balloon-tip text field whose validator ignores the typed text and reports whatever
 * validity was last set from outside. setValidationMessage maps WARNING severity to a warning and
 * any other severity to invalid. clearValidationMessage resets the state to valid. Both then ask
 * the field to re-check, so the shown state updates at once.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.project.api.Severity;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.widgets.TextFieldWithBalloonTip;
import com.mathworks.widgets.ValidatableWithHelp;
import com.mathworks.widgets.ValidityWithHelp;

public final class TextFieldWithValidation {

    private final TextFieldWithBalloonTip fField;
    /**
     * The field starts out valid, so a new field shows no message until one is set.
     */
    private ValidityWithHelp fCurrentValidity = new ValidityWithHelp(Validity.VALID);

    TextFieldWithValidation() {
        fField = new TextFieldWithBalloonTip(new ValidatableWithHelp() {
            public ValidityWithHelp getValidity(String s) {
                return fCurrentValidity;
            }

            public ValidityWithHelp getValidityWhenBlank() {
                return fCurrentValidity;
            }
        });
    }

    public void setValidationMessage(ValidationMessage message) {
        fCurrentValidity = new ValidityWithHelp(
                (message.getSeverity() == Severity.WARNING) ?
                Validity.WARNING : Validity.INVALID,
                message.getText());
        fField.getTextField().isTextValid();
    }

    public void clearValidationMessage() {
        fCurrentValidity = new ValidityWithHelp(Validity.VALID);
        fField.getTextField().isTextValid();
    }

    public TextFieldWithBalloonTip getTextFieldWithBalloonTip() {
        return fField;
    }

    public ValidatableTextField getTextField() {
        return fField.getTextField();
    }
}

/*
 * Stand-in for the maker's library: a validating text field whose help text, for a result that is not
 * VALID, shows in a balloon below the field while the field has the focus (and as the field's tip).
 */
package com.mathworks.widgets;

import com.mathworks.mwswing.validation.Validatable;
import com.mathworks.mwswing.validation.ValidatableTextField;
import com.mathworks.mwswing.validation.Validity;
import com.mathworks.widgets.tooltip.BalloonToolTip;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class TextFieldWithBalloonTip {

    private final ValidatableWithHelp fValidator;
    private final ValidatableTextField fTextField;
    private String fHelp;
    private BalloonToolTip fBalloon;

    public TextFieldWithBalloonTip(ValidatableWithHelp validator) {
        fValidator = validator;
        fTextField = new ValidatableTextField(new Validatable() {
            public Validity validateText(String text) {
                return show(fValidator.getValidity(text));
            }

            public Validity getValidityWhenBlank() {
                return show(fValidator.getValidityWhenBlank());
            }
        });
        fTextField.setToolTipText(fHelp);
        fTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                updateBalloon();
            }

            @Override
            public void focusLost(FocusEvent e) {
                hideBalloon();
            }
        });
        fTextField.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !fTextField.isShowing()) {
                    hideBalloon();
                }
            }
        });
        fTextField.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorMoved(HierarchyEvent e) {
                hideBalloon();
            }

            @Override
            public void ancestorResized(HierarchyEvent e) {
                hideBalloon();
            }
        });
    }

    public ValidatableTextField getTextField() {
        return fTextField;
    }

    public String getText() {
        return fTextField.getText();
    }

    public void setText(String text) {
        fTextField.setText(text);
    }

    /** Keeps the help of a result that is not VALID and shows it; hides it for VALID. */
    private Validity show(ValidityWithHelp validity) {
        final String help = validity.getValidity() == Validity.VALID ? null : validity.getHelp();
        if (help == null ? fHelp != null : !help.equals(fHelp)) {
            fHelp = help;
            if (fTextField != null) {
                fTextField.setToolTipText(help);
                hideBalloon();
                updateBalloon();
            }
        }
        return validity.getValidity();
    }

    private void updateBalloon() {
        if (fHelp == null || fBalloon != null || !fTextField.isShowing() || !fTextField.hasFocus()) {
            return;
        }
        final Window window = SwingUtilities.getWindowAncestor(fTextField);
        final Rectangle target = new Rectangle(fTextField.getLocationOnScreen(), fTextField.getSize());
        final JLabel label = new JLabel(fHelp);
        fBalloon = new BalloonToolTip(window, label,
                Arrays.asList(BalloonToolTip.ArrowDirection.NORTH, BalloonToolTip.ArrowDirection.SOUTH),
                label.getPreferredSize(), target);
        fBalloon.setFocusableWindowState(false);
        fBalloon.show();
    }

    private void hideBalloon() {
        if (fBalloon != null) {
            fBalloon.cleanup();
            fBalloon = null;
        }
    }
}

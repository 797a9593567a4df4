/*
 * Stand-in for the maker's library: a text field that validates its text through a Validatable on
 * every edit (blank text: getValidityWhenBlank()), tells its ValidationListeners when the validity
 * changes, marks a WARNING or INVALID text with a dot at its right end, and selects all its text when
 * it gains the focus.
 */
package com.mathworks.mwswing.validation;

import com.mathworks.mwswing.MJTextField;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ValidatableTextField extends MJTextField {

    private static final int DOT_SIZE = 7;
    private static final Color WARNING_COLOR = new Color(230, 150, 0);
    private static final Color INVALID_COLOR = new Color(210, 30, 30);

    private final Validatable fValidatable;
    private final List<ValidationListener> fListeners = new CopyOnWriteArrayList<ValidationListener>();
    private Validity fValidity;
    private boolean fIconPaintingEnabled = true;
    private boolean fSelectAllOnFocus = true;

    public ValidatableTextField(Validatable validatable) {
        fValidatable = validatable;
        fValidity = validate(getText());
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                isTextValid();
            }

            public void removeUpdate(DocumentEvent e) {
                isTextValid();
            }

            public void changedUpdate(DocumentEvent e) {
                isTextValid();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (fSelectAllOnFocus && !e.isTemporary()) {
                    selectAll();
                }
            }
        });
    }

    public void addValidationListener(ValidationListener listener) {
        fListeners.add(listener);
    }

    public Validity getValidity() {
        return fValidity;
    }

    /**
     * Validates the text now; true unless it is INVALID.
     */
    public boolean isTextValid() {
        final Validity oldValidity = fValidity;
        fValidity = validate(getText());
        if (fValidity != oldValidity) {
            repaint();
            for (ValidationListener listener : fListeners) {
                listener.validityChanged(oldValidity, fValidity);
            }
        }
        return fValidity != Validity.INVALID;
    }

    public void setIconPaintingEnabled(boolean enabled) {
        fIconPaintingEnabled = enabled;
        repaint();
    }

    public void setSelectAllOnFocus(boolean selectAll) {
        fSelectAllOnFocus = selectAll;
    }

    private Validity validate(String text) {
        return text.trim().length() == 0 ? fValidatable.getValidityWhenBlank() : fValidatable.validateText(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (fIconPaintingEnabled && fValidity != Validity.VALID) {
            final Insets insets = getInsets();
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fValidity == Validity.WARNING ? WARNING_COLOR : INVALID_COLOR);
            g2.fillOval(getWidth() - insets.right - DOT_SIZE - 1, (getHeight() - DOT_SIZE) / 2, DOT_SIZE, DOT_SIZE);
            g2.dispose();
        }
    }
}

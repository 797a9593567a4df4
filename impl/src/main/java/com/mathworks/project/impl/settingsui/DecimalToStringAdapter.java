/*
 * Presents a StringWidget as a BigDecimal widget. setData writes the decimal's toString text and
 * getData parses the field's text back. Listeners, enabling, labelling, validation messages, the
 * component and disposal are all forwarded to the wrapped widget, so change events come from it.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ValidationMessage;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.event.ChangeListener;

/**
 * Adapts a {@link StringWidget} for editing a single decimal value. Text that
 * cannot be parsed is read as zero.
 *
 */
public class DecimalToStringAdapter implements ParamWidget<BigDecimal> {

    private final StringWidget fWidget;

    /**
     * Constructor.
     */
    public DecimalToStringAdapter(StringWidget widget) {
        fWidget = widget;
    }

    @Override
    public void setEnabled(boolean enabled) {
        fWidget.setEnabled(enabled);
    }
 
    @Override
    public boolean isExternalLabelRequired() {
        return fWidget.isExternalLabelRequired();
    }

    @Override
    public void setData(BigDecimal data) {
        // BigDecimal.toString can give scientific notation, e.g. new BigDecimal("1E+3") is written
        // as 1E+3 rather than 1000; a null value throws before the widget is touched.
        fWidget.setData(data.toString());
    }

    @Override
    public BigDecimal getData() {
        try {
            // Any text the BigDecimal constructor rejects, such as an empty field or abc, yields
            // BigDecimal.ZERO, the same value a typed 0 gives.
            return new BigDecimal(fWidget.getData());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        fWidget.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        fWidget.removeChangeListener(listener);
    }

    @Override
    public boolean showValidationMessage(ValidationMessage message) {
        return fWidget.showValidationMessage(message);
    }

    @Override
    public void clearValidationMessage() {
        fWidget.clearValidationMessage();
    }

    @Override
    public Component getComponent() {
        return fWidget.getComponent();
    }

    @Override
    public void dispose() {
        fWidget.dispose();
    }

}

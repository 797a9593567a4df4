/*
 * Swing editor for one param value: getData and setData move the value in and out, change
 * listeners hear of edits, validation messages are shown or cleared, and dispose releases it.
 */
package com.mathworks.project.api;

import java.awt.Component;

import javax.swing.event.ChangeListener;

/**
 * The editor of one param value of type T.
 */
public interface ParamWidget<T> {
    T getData();

    void setData(T data);

    void setEnabled(boolean enabled);

    boolean isExternalLabelRequired();

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    boolean showValidationMessage(ValidationMessage message);

    void clearValidationMessage();

    Component getComponent();

    void dispose();
}

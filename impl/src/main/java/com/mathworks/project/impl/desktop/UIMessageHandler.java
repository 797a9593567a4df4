/*
 * Adds access to the component that message dialogs are parented to.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.model.MessageHandler;

import java.awt.Component;

public interface UIMessageHandler extends MessageHandler {
    public Component getParentComponent();
}

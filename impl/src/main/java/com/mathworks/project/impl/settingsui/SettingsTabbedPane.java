/*
 * Gives callers the selected tab's component and lets them add or remove tab-change listeners.
 */
package com.mathworks.project.impl.settingsui;

import java.awt.Component;

import javax.swing.event.ChangeListener;

public interface SettingsTabbedPane {

    public Component getSelectedComponent();

    public void addTabChangeListener(ChangeListener oListener);

    public void removeTabChangeListener(ChangeListener oListener);
}

package com.mathworks.project.impl.settingsui;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * This interface defines the behavior that must exist for
 * a settings panel component builder, whose job is to assemble
 * configuration widgets into a UI panel.
 * <p>
 * <b>Note</b>: Although it may be tempting to break out categories
 * into panels of their own, it makes it simpler for the outside
 * world to always assume that builders generate <i>exactly one</i>
 * panel.
 */
public interface SettingsPanelBuilder {
    /**
     * Marks the beginning of a component category.
     *
     * @param name The category name
     */
    void startCategory(String name);

    /**
     * Return the name of the current category being built.
     */
    String getCurrentCategoryName();

    /**
     * Marks the end of a component category.
     */
    void endCategory();

    /**
     * Adds a widget to the current component category.
     *
     * @param d The component metadata
     */
    void addComponent(SettingComponentDefinition d);

    /**
     * Adds a generic Swing component to the current component category.
     *
     * @param c    The component
     * @param grow If <code>true</code>, the component will be given
     *             the ability to occupy infinite vertical space
     */
    void addComponent(Component c, boolean grow);

    /**
     * Adds a panel of padding.
     */
    void addPadding();

    /**
     * Returns the component containing the fully-formatted UI panel.
     *
     * @return The panel component
     */
    JComponent getComponent();
}

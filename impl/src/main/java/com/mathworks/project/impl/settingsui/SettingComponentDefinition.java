/*
 * Holds, unchanged after construction, one settings row: its parameter, label, tool tip, category
 * name and editing component.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.project.impl.model.Param;

import java.awt.Component;

/**
 * A set of data representing a single GUI element on the details page.
 */
public final class SettingComponentDefinition
{
    private final Param fParam;
    private final String fLabel;
    private final String fToolTip;
    private final String fCategoryName;
    private final Component fComponent;

    /**
     * Copies every field of defn except the component, which is replaced by component; defn must
     * not be null.
     */
    public SettingComponentDefinition(final SettingComponentDefinition defn, final Component component)
    {
        this(defn.getParam(),
             defn.getLabel(),
             defn.getTooltip(),
             defn.getCategoryName(),
             component);
    }

    public SettingComponentDefinition(final Param param,
                                      final String label,
                                      final String toolTip,
                                      final String categoryName,
                                      final Component component)
    {
        // No value is checked, so any of these may be null.
        fParam = param;
        fLabel = label;
        fToolTip = toolTip;
        fCategoryName = categoryName;
        fComponent = component;
    }

    public Param getParam()
    {
        return fParam;
    }

    public String getLabel()
    {
        return fLabel;
    }

    public String getTooltip()
    {
        return fToolTip;
    }

    public String getCategoryName()
    {
        return fCategoryName;
    }

    public Component getComponent()
    {
        return fComponent;
    }
}

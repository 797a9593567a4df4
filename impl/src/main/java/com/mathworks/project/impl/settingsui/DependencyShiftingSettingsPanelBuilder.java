package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.util.ResolutionUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A decorating {@link SettingsPanelBuilder} that shifts a setting to the right when its param is
 * enabled or shown depending on a param laid out above it in the same category, such as a field
 * under the check box that turns it on. Everything else passes through unchanged.
 */
final class DependencyShiftingSettingsPanelBuilder implements SettingsPanelBuilder {

    private static final int SHIFT = 16;

    private final Configuration fConfiguration;
    private final SettingsPanelBuilder fBuilder;
    /**
     * Params added since the current category started, in order.
     */
    private final List<Param> fCategoryParams;

    DependencyShiftingSettingsPanelBuilder(final Configuration configuration, final SettingsPanelBuilder builder) {
        fConfiguration = configuration;
        fBuilder = builder;
        fCategoryParams = new ArrayList<Param>();
    }

    public void startCategory(final String name) {
        fCategoryParams.clear();
        fBuilder.startCategory(name);
    }

    public String getCurrentCategoryName() {
        return fBuilder.getCurrentCategoryName();
    }

    public void endCategory() {
        fCategoryParams.clear();
        fBuilder.endCategory();
    }

    /**
     * Only the component is shifted; the label, tooltip and category stay as given.
     */
    public void addComponent(final SettingComponentDefinition definition) {
        final Param param = definition.getParam();
        SettingComponentDefinition added = definition;
        for (final Param earlier : fCategoryParams) {
            if (fConfiguration.hasEnabledOrVisibleDependency(param, earlier)) {
                added = new SettingComponentDefinition(definition, shift(definition.getComponent()));
                break;
            }
        }
        fCategoryParams.add(param);
        fBuilder.addComponent(added);
    }

    public void addComponent(final Component component, final boolean grow) {
        fBuilder.addComponent(component, grow);
    }

    public void addPadding() {
        fBuilder.addPadding();
    }

    public JComponent getComponent() {
        return fBuilder.getComponent();
    }

    private static Component shift(final Component component) {
        final MJPanel panel = new MJPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(0, ResolutionUtils.scaleSize(SHIFT), 0, 0));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }
}

/*
 * The deployment plugin's own code, played by the host stand-in: the interoperability settings page,
 * a param-set panel. It builds the tool's class organization (classes of the components file set,
 * methods from the main files, with the data-marshalling options of a spreadsheet add-in) and the
 * interface enum of the assembly, and lays them out with the page's other params.
 */
package deploytool.plugins;

import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.settingsui.ClassOrganizationWidget;
import com.mathworks.project.impl.settingsui.DefaultSettingsPanelBuilder;
import com.mathworks.project.impl.settingsui.InterfaceAssemblyEnumWidget;
import com.mathworks.project.impl.settingsui.ParamUtils;
import com.mathworks.project.impl.settingsui.ParamWidgetBinder;
import com.mathworks.project.impl.settingsui.SettingComponentDefinition;
import com.mathworks.project.impl.settingsui.SettingsPanelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * The constructor builds the page once and then listens to the configuration; a change of the
 * target type param schedules, on the event dispatch thread, disposal of the current binder and
 * interface widget and a fresh build that replaces the panel's contents. The add-in layout is used
 * only when the target type param equals subtarget.ex.addin. dispose stops listening, disposes the
 * widgets and clears fBinder, so a rebuild already queued does nothing.
 */
public class InteropSettingsPanel implements ProjectComponent {

    private static final String PARAM_TARGET_TYPE = "param.target.type";

    private final Configuration fConfiguration;
    private final MJPanel fPanel = new MJPanel(new BorderLayout());
    private ParamWidgetBinder fBinder;
    private InterfaceAssemblyEnumWidget fInterfaceWidget;
    /**
     * A spreadsheet add-in has one class whose methods carry data-marshalling options, so the page
     * is built again when the interface kind changes.
     */
    private final PropertyChangeListener fListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            final Param param = fConfiguration.getChangedParam(event);
            if (param != null && param.getKey().equals(PARAM_TARGET_TYPE)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (fBinder != null) {
                            disposeWidgets();
                            build();
                        }
                    }
                });
            }
        }
    };

    public InteropSettingsPanel(WritableConfiguration configuration) {
        fConfiguration = (Configuration) configuration;
        fPanel.setOpaque(false);
        build();
        fConfiguration.addPropertyChangeListener(fListener);
    }

    private void build() {
        final boolean addIn = "subtarget.ex.addin".equals(fConfiguration.getParamAsString(PARAM_TARGET_TYPE));
        fBinder = new ParamWidgetBinder(fConfiguration.getProject(), false);
        final ClassOrganizationWidget classes = new ClassOrganizationWidget(fConfiguration, fBinder,
                fConfiguration.getFileSet("fileset.main"), fConfiguration.getFileSet("fileset.components"), addIn);
        classes.getSetClassFiles();
        if (addIn) {
            classes.disableExtraClassesForExcelAddinTarget();
        }
        final Param interfaceParam = fConfiguration.getTarget().getParam("param.net.interface");
        fInterfaceWidget = new InterfaceAssemblyEnumWidget(ParamUtils.getEnumWidgetStyle(interfaceParam),
                interfaceParam, false, fConfiguration.getProject());

        final SettingsPanelBuilder builder = new DefaultSettingsPanelBuilder(false);
        addParam(builder, PARAM_TARGET_TYPE);
        builder.addComponent(classes.getComponent(), false);
        addParam(builder, "param.supportpackages");
        addParam(builder, "param.net.tsa.assembly");
        builder.addComponent(new SettingComponentDefinition(interfaceParam, interfaceParam.getName(),
                interfaceParam.getDescription(), null, fInterfaceWidget.getComponent()));
        builder.addPadding();
        fPanel.removeAll();
        fPanel.add(builder.getComponent());
        fPanel.revalidate();
        fPanel.repaint();
    }

    private void addParam(SettingsPanelBuilder builder, String key) {
        final Param param = fConfiguration.getTarget().getParam(key);
        final Component component = fBinder.createAndRegister(param);
        final ParamWidget widget = fBinder.get(param);
        builder.addComponent(new SettingComponentDefinition(param,
                widget.isExternalLabelRequired() ? param.getName() : null, param.getDescription(), null, component));
    }

    private void disposeWidgets() {
        fBinder.dispose();
        fInterfaceWidget.dispose();
    }

    public Component getComponent() {
        return fPanel;
    }

    public void dispose() {
        fConfiguration.removePropertyChangeListener(fListener);
        disposeWidgets();
        fBinder = null;
    }
}

/*
 * Keeps Swing widgets for project params in two-way sync with the project's configuration, keyed
 * by param key. Widget edits are written into the configuration. Configuration value changes are
 * pushed back into the matching widget on the event thread, and enabled-state changes toggle both
 * the widget and its label. A stack of keys being written and a current-echo key together stop a
 * value from bouncing back and forth. Every configuration event and every registration requests a
 * validation pass through a RequestFilter, whose results are shown on or cleared from each
 * registered widget. The constructor attaches a listener to the configuration, which dispose()
 * removes.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.RequestFilter;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ParamWidgetBinder {
    
    /**
     * Keys whose widget-originated writes are in progress. paramValueChanged skips these keys, so
     * a configuration echo is not written back into the widget being edited.
     */
    private final Stack<String> fChangingParamKeys = new Stack<String>();
    
    private final Map<String, ParamWidget<?>> fWidgets;
    /**
     * Labels are kept per key only so that enabled-state changes can reach them.
     */
    private final Map<String, MJLabel> fLabels;
    
    private final Project fProject;
    
    private final PropertyChangeListener fConfigurationListener;
    private final RequestFilter fValidator;
    /**
     * Passed to each param type's createWidget.
     */
    private final boolean fInline;
    
    //the key of the param whose widget is currently being updated from a model change:
    //(e.g. widget value was changed due to a change in configuration, NOT due to user input,
    // as the user input path must go the configuration, not back to the widget directly)
    private volatile String fCurrentEdtChangeParam;

    public ParamWidgetBinder(Project project, boolean inline) {
        this.fProject = project;
        this.fWidgets = new HashMap<String, ParamWidget<?>>();
        this.fLabels = new HashMap<String, MJLabel>();
        this.fInline = inline;
        // The runnable validates the whole target, indexes the messages by param key, and then on
        // the event thread visits every registered widget. A widget shows its message if one
        // exists and is cleared otherwise, so stale messages disappear.
        this.fValidator = new RequestFilter(new Runnable() {
            @Override
            public void run() {
                final Map<String, ValidationMessage> messagesByParameter = map(
                        fProject.getConfiguration().getTarget().validate(fProject));
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    @Override
                    public void run() {
                        for (final Map.Entry<String, ParamWidget<?>> entry : fWidgets.entrySet()) {
                            final ValidationMessage m = messagesByParameter.get(entry.getKey());
                            if (m != null) {
                                entry.getValue().showValidationMessage(m);
                            } else {
                                entry.getValue().clearValidationMessage();
                            }
                        }
                    }
                });
            }
        }, 200);
        // The name includes this binder's toString so that its validator can be told apart from
        // others.
        fValidator.setName("Project param validator for binder " + this);
        fConfigurationListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent e) {
                // Validation is requested for every configuration event, including ones that are
                // neither value nor enabled-state changes.
                fValidator.request();
                // A non-null changed param means a value change. Otherwise only enabled-state
                // events are handled, and all other events are ignored here.
                final Param param = fProject.getConfiguration().getChangedParam(e);
                if (param != null) {
                    paramValueChanged(param, e.getNewValue());
                } else if (Configuration.isParamEnabledChange(e)) {
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        @Override
                        public void run() {
                            final Param param = fProject.getConfiguration().getParamWithAffectedState(e);
                            final ParamWidget<?> widget = fWidgets.get(param.getKey());
                            if (widget != null) {
                                // The new value is compared with Boolean.TRUE, so any other value
                                // disables the widget.
                                widget.setEnabled(e.getNewValue().equals(true));
                            }
                            final MJLabel label = fLabels.get(param.getKey());
                            if (label != null) {
                                label.setEnabled(e.getNewValue().equals(true));
                            }
                        }
                    });
                }
            }
        };

        fProject.getConfiguration().addPropertyChangeListener(fConfigurationListener);
    }
    
    /**
     * Maps {@code ValidationMessage} records by the key of the {@code Param} to which they pertain.
     */
    private Map<String, ValidationMessage> map(List<ValidationMessage> messages) {
        final Map<String, ValidationMessage> messagesByParamKey = new HashMap<String, ValidationMessage>();
        // Messages with no param key are skipped. A later message for the same key overwrites an
        // earlier one. A key unknown to the target throws IllegalStateException, which abandons
        // the whole validation pass.
        for (ValidationMessage m : messages) {
            if (m.getParamKey() != null) {
                if (fProject.getConfiguration().getTarget().getParam(m.getParamKey()) != null) {
                    messagesByParamKey.put(m.getParamKey(), m);
                } else {
                    throw new IllegalStateException("Validator generated message '" +
                            m.getText() + "' directed to unrecognized param key: " + m.getParamKey() + 
                            ". This is probably a misspelling in the validation code.");
                }
            }
        }
        
        return messagesByParamKey;
    }

    public void dispose() {
        // The listener is detached first, so no new validation or widget update is scheduled while
        // the widgets are disposed. Labels are kept.
        fProject.getConfiguration().removePropertyChangeListener(fConfigurationListener);
        fValidator.cancelPendingRequests();
        disposeWidgets();
    }

    public void disposeWidgets() {
        // Leaves the configuration listener attached, so widgets can be registered again
        // afterwards.
        for (final ParamWidget<?> widget : fWidgets.values()) {
            widget.dispose();
        }
        fWidgets.clear();
    }
    
    public boolean hasWidget(Param param) {
        return fWidgets.containsKey(param.getKey());
    }
    
    public ParamWidget get(Param param) {
        return fWidgets.get(param.getKey());
    }
    
    @SuppressWarnings("unchecked")
    public void register(final Param param, final ParamWidget widget) {
        // The widget is seeded with the current value and enabled state before the change listener
        // is added, so seeding does not write back into the configuration.
        widget.setData(fProject.getConfiguration().getParamAsObject(param.getKey()));
        widget.setEnabled(fProject.getConfiguration().isParamEnabled(param.getKey()));
        widget.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // If we are currently responding to a property change events from our configuration, then
                // ignore this event to avoid event loops.
                if (fCurrentEdtChangeParam == null || !fCurrentEdtChangeParam.equals(param.getKey())) {
                    // The key stays on the stack only for the duration of the write, so a
                    // synchronous property-change event for it is not echoed into this widget.
                    fChangingParamKeys.push(param.getKey());
                    fProject.getConfiguration().setParamAsObject(param.getKey(), widget.getData());
                    fChangingParamKeys.pop();
                }
            }
        });
        
        fWidgets.put(param.getKey(), widget);
        
        // Pending requests are cancelled and a fresh one queued, so the next validation pass
        // includes the newly registered widget.
        fValidator.cancelPendingRequests();
        fValidator.request();
    }

    public Component createAndRegister(Param param) {
        // The param's type builds the widget. register then seeds it, wires it and stores it under
        // the key.
        final ParamWidget<?> widget = param.getType().createWidget(param, fProject, fInline);
        fWidgets.put(param.getKey(), widget);
        register(param, widget);
        return widget.getComponent();
    }
    
    public Component createWithLabelAndRegister(final Param param) {
        final Component component = createAndRegister(param);
        final MJLabel label = createLabel(param);
        // Label and component sit left-aligned with a 3-pixel horizontal gap.
        final MJPanel container = new MJPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        container.setOpaque(false);
        container.add(label);
        container.add(component);
        return container;
    }
    
    /**
     * Returns an existing widget's bare component, even if it was first created with a label.
     */
    public Component createOrGet(Param param) {
        final ParamWidget<?> widget = fWidgets.get(param.getKey());
        if (widget != null) {
            return widget.getComponent();
        } else {
            return createAndRegister(param);
        }
    }
    
    public Component createWithLabelAboveAndRegister(final Param param) {
        final Component component = createAndRegister(param);
        // A two-row grid gives label and widget equal heights, with the label on top.
        final MJPanel container = new MJPanel(new GridLayout(2, 1));
        container.setOpaque(false);
        container.add(createLabel(param));
        container.add(component);
        return container;
    }
    
    private MJLabel createLabel(final Param param) {
        final MJLabel label = new MJLabel(param.getName());
        if (PlatformInfo.isMacintosh()) {
            // On Mac the label gets a 4-pixel left inset.
            label.setBorder(new EmptyBorder(0, 4, 0 , 0));
        }
        label.setEnabled(fProject.getConfiguration().isParamEnabled(param.getKey()));
        // A later label for the same key replaces this one for enable and disable updates.
        fLabels.put(param.getKey(), label);
        return label;
    }

    private void paramValueChanged(final Param param, final Object newValue) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                // Keys currently being written from their own widget are ignored.
                if (!fChangingParamKeys.contains(param.getKey())) {
                    // Marks the key for the duration of setData, so that the widget's change
                    // listener recognizes the echo and does not write the value back. It is
                    // cleared afterwards, and a param without a widget is ignored.
                    fCurrentEdtChangeParam = param.getKey();
                    final ParamWidget widget = fWidgets.get(param.getKey());
                    if (widget != null) {
                        widget.setData(newValue);
                    }
                    fCurrentEdtChangeParam = null;
                }
            }
        });
    }
}

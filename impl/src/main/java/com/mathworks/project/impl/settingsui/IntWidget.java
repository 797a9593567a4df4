/*
 * Edits an integer parameter with a spinner bounded to [aMin, aMax], whose text field also carries
 * a numeric rule with the same bounds. Every spinner change is passed on to the widget's own
 * listeners with the widget as the source.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJSpinner;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.validation.BasicTextValidator;
import com.mathworks.project.impl.settingsui.validation.NumericRule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ParamWidget for entering integers
 */
public class IntWidget implements ParamWidget<Integer> {

    private final MJSpinner fComponent;
    /**
     * Being a list, it notifies a listener added twice two times, and each removal drops one
     * occurrence.
     */
    private final List<ChangeListener> fListeners = new ArrayList<ChangeListener>();

    public IntWidget(Param aParam, final Project aProject, final int aMin, final int aMax) {
        // Every editor the spinner creates gets a BasicTextValidator on its text field, using a
        // NumericRule with the widget's bounds and the editor's number format.
        fComponent = new MJSpinner() {
            @Override
            protected JComponent createEditor(SpinnerModel model) {
                JSpinner.NumberEditor editor = new NumberEditor(this);
                new BasicTextValidator(editor.getTextField(), new NumericRule(aMin, aMax, editor.getFormat()));
                return editor;
            }
        };
        fComponent.setName(aParam.getKey() + ".spinner");
        DetailedToolTip.install(fComponent, aProject.getConfiguration(), aParam);
        // The spinner starts at aMin, and the parameter supplies the step; for example, min 1, max
        // 10 and step 2 gives 1, 3, 5 and so on.
        fComponent.setModel(new SpinnerNumberModel(aMin, aMin, aMax, ParamUtils.getIntParamIncrement(aParam)));
        fComponent.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                for (ChangeListener listener : fListeners) {
                    listener.stateChanged(new ChangeEvent(IntWidget.this));
                }
            }
        });
    }

    /**
     * The value goes straight to the spinner's number model, which rejects null with an
     * IllegalArgumentException.
     */
    public void setData(Integer aDim) {
        fComponent.setValue(aDim);
    }

    public Integer getData() {
        return (Integer) fComponent.getValue();
    }

    public void setEnabled(boolean aEnabled) {
        fComponent.setEnabled(aEnabled);
    }

    public void addChangeListener(ChangeListener aChangeListener) {
        fListeners.add(aChangeListener);
    }

    public void removeChangeListener(ChangeListener aChangeListener) {
        fListeners.remove(aChangeListener);
    }

    public Component getComponent() {
        return fComponent;
    }

    public void dispose() {
        DetailedToolTip.uninstall(fComponent);
    }

    /**
     * The spinner has no text of its own, so the surrounding form must supply a label.
     */
    public boolean isExternalLabelRequired() {
        return true;
    }

    /**
     * Returns false to signal that this widget does not show validation messages itself;
     * clearValidationMessage has nothing to clear.
     */
    public boolean showValidationMessage(ValidationMessage aMessage) {
        return false;
    }

    public void clearValidationMessage() {

    }
}

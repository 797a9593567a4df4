package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJCheckBox;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

/**
 * A simple widget for editing some boolean types. The layout of this widget is
 * a bit unusual, in that the name of the parameter is actually embedded into
 * the widget itself, so that the checkbox and label are the same thing. This
 * results in the widget needing to specify its actual size and position more
 * precisely.
 *
 */
public class BooleanWidget extends AbstractParamWidget<Boolean> {

    private final MJCheckBox fComponent;

    /**
     * Constructor.
     *
     * @param param
     *            The parameter that this widget represents.
     * @param project
     *            The project model object.
     * @param inline
     *            The sizing of this widget is based on how it is used. A
     *            checkbox may be used inline with a table, where a particular
     *            sized hotspot rectangle is required. This is not necessary
     *            when the component is used 'normally'.
     */
    public BooleanWidget(final Param param, final Project project, final boolean inline) {
        // Use an internal class here in order to capture the 'inline' state of
        // the widget, in order to give it an appropriate size according to its
        // current usage in the panel. When used within a table, it needs to
        // have a precisely defined rectangle for its hot spot, with no padding
        // around the check box.
        fComponent = new MJCheckBox(param.getName()) {
            @Override
            public Dimension getPreferredSize() {
                if (inline) {
                    // Inline, the width is exactly 10 pixels and the height is the checkbox's
                    // default height.
                    return new Dimension(
                            10, /* Just enough for the actual hotspot */
                            (int) super.getPreferredSize().getHeight());
                }
                // Default behaviour
                return super.getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                if (inline) {
                    // It can be shrunk down to zero width
                    return new Dimension(
                            0,
                            (int) super.getMinimumSize().getHeight());
                } else {
                    // Default behaviour
                    return super.getMinimumSize();
                }
            }

            /*
             * Prevent this checkbox from being selectable by clicks beyond its
             * preferred width.
             */
            @Override
            public void processMouseEvent(MouseEvent e) {
                // Only forward mouse events within the preferred width
                if (e.getX() <= super.getPreferredSize().getWidth()) {
                    // Events with x beyond the preferred width are dropped, including presses and
                    // releases. Inline, only x from 0 to 10 reaches the checkbox.
                    super.processMouseEvent(e);
                }
            }

        };
        // Non-opaque, so whatever is behind the checkbox shows through.
        fComponent.setOpaque(false);
        // A key "k" gives the component name "k.checkbox".
        fComponent.setName(param.getKey() + ".checkbox");
        DetailedToolTip.install(fComponent, project.getConfiguration(), param);
        // Programmatic selection changes from setData also fire this listener when the state
        // actually changes.
        fComponent.addItemListener(createItemListener());
    }

    @Override
    public void setData(Boolean data) {
        // A null value fails on unboxing.
        fComponent.setSelected(data);
    }

    @Override
    public Boolean getData() {
        return fComponent.isSelected();
    }

    @Override
    public void setEnabled(boolean enabled) {
        fComponent.setEnabled(enabled);
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }

    @Override
    public void dispose() {
        super.dispose();
        DetailedToolTip.uninstall(fComponent);
    }

    @Override
    public boolean isExternalLabelRequired() {
        // The widget contains within it a label
        return false;
    }

}

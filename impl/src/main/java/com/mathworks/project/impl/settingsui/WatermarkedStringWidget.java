/*
 * Extends the string widget so that an empty value shows the parameter's name as a gray italic
 * placeholder in the text field. The iIsEmpty flag tells a truly empty value apart from
 * placeholder text in the field, so getData returns an empty string while the placeholder is
 * shown. Focus handling clears the placeholder when the user enters the field. When focus leaves,
 * it trims and stores the text, then restores the placeholder if the value is empty.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class WatermarkedStringWidget extends StringWidget {

    /**
     * Placeholder text, taken from the parameter name.
     */
    private final String fWatermark;
    /**
     * True while the value is empty; the field may then hold the placeholder instead of user text.
     */
    private boolean iIsEmpty = true;
    private boolean watermarkIsDisplayed;

    public WatermarkedStringWidget(String key,
                                   String description,
                                   int columns,
                                   int rows,
                                   boolean horizontalScrollBarEnabled,
                                   boolean allowVariables,
                                   Param param,
                                   Project project) {
        super(key, description, columns, rows, horizontalScrollBarEnabled, allowVariables, param, project);
        fWatermark = param.getName();
        final JTextComponent field = getField();
        setWaterMarkString();

        // Switches to the plain font when the stored configuration value is non-null and differs
        // from the field's current text.
        if (project.getConfiguration().getParamAsString(param.getKey()) != null
            && !project.getConfiguration().getParamAsString(param.getKey()).equals(field.getText())) {
            setPlainFont();
        }

        field.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent arg0) {
                // The trimmed text is stored through setData, which sets iIsEmpty again and
                // applies the placeholder or plain styling. For example, "  " becomes an empty
                // value and the placeholder reappears.
                iIsEmpty = field.getText().trim().isEmpty();
                setData(field.getText().trim());
                if (iIsEmpty) {
                    setWaterMarkString();
                } else {

                    setPlainFont();
                }
            }

            @Override
            public void focusGained(FocusEvent arg0) {
                // Only an empty value clears the field, so a real value is left in place for
                // editing.
                if (getData() == null || getData().trim().isEmpty()) {
                    field.setText("");
                    setPlainFont();
                }
            }
        });

        // Inner padding of 3, 7, 3 and 3 pixels, with a light gray line drawn around the outer
        // component whether it is a panel or a scroll pane.
        field.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 3));

        if (getComponent() instanceof MJPanel) {
            ((MJPanel) getComponent()).setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        }

        if (getComponent() instanceof MJScrollPane) {
            ((MJScrollPane) getComponent()).setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        }
    }
    
    public boolean watermarkIsDisplayed() {
        return watermarkIsDisplayed;
    }

    private void setWaterMarkString() {
        watermarkIsDisplayed = true;
        getField().setFont(FontUtils.getSystemUIFont().deriveFont(Font.ITALIC));
        getField().setForeground(Color.GRAY);
        getField().setText(fWatermark);
    }

    private void setPlainFont() {
        watermarkIsDisplayed = false;
        getField().setForeground(Color.BLACK);
        getField().setFont(FontUtils.getSystemUIFont());
    }

    @Override
    public void setData(String data) {
        // Nothing happens until the field exists.
        if (getField() != null) {
            if (data == null || data.isEmpty()) {
                iIsEmpty = true;
                // The superclass stores an empty string, and the field text is then replaced by
                // the placeholder.
                super.setData("");
                setWaterMarkString();
            } else {
                iIsEmpty = false;
                super.setData(data);
                getField().setText(data);
                setPlainFont();
                // Scrolls back to the top-left corner so the start of a long value is visible.
                getField().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            }
        }
    }

    @Override
    public String getData() {
        // Reports an empty value so callers never receive the placeholder text.
        if (iIsEmpty) {
            return "";
        } else {
            return super.getData();
        }
    }

}

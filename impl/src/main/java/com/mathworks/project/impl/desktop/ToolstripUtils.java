/*
 * Builds toolstrip buttons from actions, copying the tooltip, name, component name and any button
 * icon. Horizontal buttons put the text after the icon, left-aligned with a 2-pixel margin.
 * Vertical buttons put the text below the icon with a 4-pixel margin and, on macOS, use the system
 * UI font at 11 points.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.toolstrip.components.ButtonOrientation;
import com.mathworks.toolstrip.components.TSButton;
import com.mathworks.util.PlatformInfo;

import java.awt.Insets;

import javax.swing.SwingConstants;

public final class ToolstripUtils {

    public static TSButton createHorizontalButton(MJAbstractAction action) {
        final TSButton button = new TSButton(action);
        button.setToolTipText(action.getTip());
        button.setOpaque(false);
        button.setText(action.getName());
        button.setName(action.getComponentName());
        // An icon is set here only when the action has a button icon.
        if (action.getButtonOnlyIcon() != null) {
            button.setIcon(action.getButtonOnlyIcon());
        }
        // Text is centered vertically and trails the icon, so it sits to the icon's right in
        // left-to-right layouts.
        button.setVerticalTextPosition(SwingConstants.CENTER);
        button.setHorizontalTextPosition(SwingConstants.TRAILING);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setMargin(new Insets(2, 2, 2, 2));
        return button;
    }

    public static TSButton createVerticalButton(MJAbstractAction action) {
        final TSButton button = new TSButton(action);
        if (PlatformInfo.isMacintosh()) {
            button.setFont(FontUtils.getSystemUIFont().deriveFont(11f));
        }
        button.setToolTipText(action.getTip());
        button.setName(action.getComponentName());
        button.setOpaque(false);
        button.setText(action.getName());
        if (action.getButtonOnlyIcon() != null) {
            button.setIcon(action.getButtonOnlyIcon());
        }
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setMargin(new Insets(4, 4, 4, 4));
        // Vertical orientation, together with the bottom text position above, stacks the label
        // under the icon.
        button.setOrientation(ButtonOrientation.VERTICAL);
        return button;
    }
}

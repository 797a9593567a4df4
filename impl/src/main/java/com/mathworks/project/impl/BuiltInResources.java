/*
 * Static access to the tool's string resource bundle and to icons stored in its resources package.
 * Icons can optionally be scaled to the screen resolution.
 */
package com.mathworks.project.impl;

import com.mathworks.util.ResolutionUtils;

import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class BuiltInResources
{
    /**
     * Loaded once when the class initializes, so a missing bundle makes initialization fail.
     */
    private static ResourceBundle sRes = ResourceBundle.getBundle("com.mathworks.project.impl.resources.RES_DeployTool");  //$NON-NLS-1$
    
    private BuiltInResources()
    {
    }

    public static String getString(String key)
    {
        return sRes.getString(key);
    }

    public static Icon getIcon(String name)
    {
        // The name is resolved relative to the resources folder on the classpath.
        return new ImageIcon(BuiltInResources.class.getResource("/com/mathworks/project/impl/resources/" + name));
    }

    /**
     * Like getIcon, with the image scaled to the screen resolution.
     */
    public static Icon getScaledIcon(String name)
    {
        final ImageIcon icon = (ImageIcon) getIcon(name);
        final int width = ResolutionUtils.scaleSize(icon.getIconWidth());
        final int height = ResolutionUtils.scaleSize(icon.getIconHeight());
        // If scaling changes neither dimension, the loaded icon is returned as is. Otherwise a
        // smoothly scaled copy is returned; for example, if scaleSize maps 16 to 32, a 16x16 icon
        // becomes 32x32.
        if (width == icon.getIconWidth() && height == icon.getIconHeight())
        {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }
}

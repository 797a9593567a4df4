/*
 * Stand-in for the maker's library: colours for the current look and feel. Colours chosen for a light
 * background have their lightness turned over when the reference background is dark; selection colours
 * come from the look and feel.
 */
package com.mathworks.mwswing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;

public final class ColorUtils {

    private static final float DARK = 0.5f;
    private static final float MIN_CONTRAST = 0.4f;

    private ColorUtils() {
    }

    /**
     * The colour as it is, or with its lightness turned over when the reference colour is dark.
     */
    public static Color convertToCurrentColorScheme(Color color, Color reference) {
        if (color == null || reference == null || lightness(reference) >= DARK) {
            return color;
        }
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), color.getAlpha());
    }

    public static Color getSelectionBackgroundColor() {
        return uiColor("List.selectionBackground", new Color(51, 153, 255));
    }

    public static Color getSelectionForegroundColor() {
        return uiColor("List.selectionForeground", Color.WHITE);
    }

    public static Color getTextSelectionBackgroundColor() {
        return uiColor("TextField.selectionBackground", getSelectionBackgroundColor());
    }

    public static Color getTextSelectionForegroundColor() {
        return uiColor("TextField.selectionForeground", getSelectionForegroundColor());
    }

    /**
     * The selection background of a component without the focus: the selection colour, halfway to
     * the component's background.
     */
    public static Color getUnfocusedSelectionBackgroundColor(Component component) {
        final Color selection = getSelectionBackgroundColor();
        final Color background = component != null && component.getBackground() != null
                ? component.getBackground() : uiColor("List.background", Color.WHITE);
        return new Color((selection.getRed() + background.getRed()) / 2,
                (selection.getGreen() + background.getGreen()) / 2,
                (selection.getBlue() + background.getBlue()) / 2);
    }

    /**
     * The text colour on the unfocused selection background: the component's own foreground.
     */
    public static Color getUnfocusedSelectionForegroundColor(Component component) {
        return component != null && component.getForeground() != null
                ? component.getForeground() : uiColor("List.foreground", Color.BLACK);
    }

    /**
     * The foreground, lightened or darkened until it stands out from the background.
     */
    public static Color getContrastingForegroundVariant(Color background, Color foreground) {
        Color result = foreground;
        final boolean darkBackground = lightness(background) < DARK;
        for (int i = 0; i < 10 && Math.abs(lightness(result) - lightness(background)) < MIN_CONTRAST; i++) {
            result = darkBackground ? result.brighter() : result.darker();
        }
        return result;
    }

    private static float lightness(Color color) {
        return (0.299f * color.getRed() + 0.587f * color.getGreen() + 0.114f * color.getBlue()) / 255f;
    }

    private static Color uiColor(String key, Color fallback) {
        final Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }
}

/*
 * Stand-in for the commercial JIDE tooltip library (not served; jide-oss has no com.jidesoft.tooltip):
 * how a balloon tip's shadow is drawn, under the balloon's outline.
 */
package com.jidesoft.tooltip;

import java.awt.Graphics2D;
import java.awt.Shape;

public interface ShadowStyle {

    void paintShadow(Graphics2D g, Shape outline);
}

/*
 * Draws a formatted field and returns each token's on-screen rectangle.
 */
package com.mathworks.project.impl.textfield;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

public interface FormattedTextFieldPainter
{
    Map<Token, Rectangle> paint(FormattedTextField field, Graphics2D g);
}

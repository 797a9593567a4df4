/*
 * Stand-in for the commercial JIDE tooltip library (not served; jide-oss has no com.jidesoft.tooltip):
 * the outline of a balloon tip: a rounded rectangle on top, taking the balloon size ratio of the height,
 * and below it a pointer whose tip is the balloon's bottom-left corner.
 */
package com.jidesoft.tooltip.shapes;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

public class RoundedRectangularBalloonShape {

    private static final int PADDING = 6;
    private static final int ARC = 10;

    private double fBalloonSizeRatio = 0.75;

    /**
     * The part of the balloon's height taken by its body; the pointer takes the rest.
     */
    public void setBalloonSizeRatio(double ratio) {
        fBalloonSizeRatio = ratio;
    }

    /**
     * The space around content of the given size: padding, and below it room for the pointer.
     */
    public Insets getInsets(Dimension contentSize) {
        final int body = contentSize.height + 2 * PADDING;
        final int pointer = (int) Math.round(body * (1 - fBalloonSizeRatio) / fBalloonSizeRatio);
        return new Insets(PADDING, PADDING, PADDING + pointer, PADDING);
    }

    /**
     * The outline of a balloon of the given size.
     */
    public Shape createOutline(Dimension size) {
        final double body = Math.max(ARC, Math.round(size.height * fBalloonSizeRatio)) - 1;
        final Area outline = new Area(new RoundRectangle2D.Double(0, 0, size.width - 1, body, ARC, ARC));
        final double pointerWidth = Math.min(size.width / 4.0, 14);
        final Path2D.Double pointer = new Path2D.Double();
        pointer.moveTo(ARC / 2.0, body - 1);
        pointer.lineTo(ARC / 2.0 + pointerWidth, body - 1);
        pointer.lineTo(0, size.height - 1);
        pointer.closePath();
        outline.add(new Area(pointer));
        return outline;
    }
}

/*
 * Stand-in for the maker's library: the "busy" indicator. While started, a ring of dots turns (driven by
 * a Swing timer) with an optional text below it; while stopped, it shows nothing but keeps its size.
 */
package com.mathworks.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class BusyAffordance {

    public enum AffordanceSize {
        SIZE_16x16(16),
        SIZE_32x32(32);

        private final int fPixels;

        AffordanceSize(int pixels) {
            fPixels = pixels;
        }
    }

    private static final int DOTS = 8;

    private final JLabel fLabel;
    private final Timer fTimer;
    private final int fSize;
    private final String fText;
    private int fFrame;
    private boolean fRunning;
    private boolean fWhiteDots;

    public BusyAffordance() {
        this(AffordanceSize.SIZE_16x16);
    }

    public BusyAffordance(AffordanceSize size) {
        this(size, "");
    }

    public BusyAffordance(AffordanceSize size, String text) {
        fSize = size.fPixels;
        fText = text == null ? "" : text;
        fLabel = new JLabel(" ", new DotsIcon(), SwingConstants.CENTER);
        fLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        fLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        fLabel.setOpaque(false);
        if (fText.length() == 0) {
            fLabel.setText(null);
        }
        fTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fFrame = (fFrame + 1) % DOTS;
                fLabel.repaint();
            }
        });
    }

    public JComponent getComponent() {
        return fLabel;
    }

    public void start() {
        fRunning = true;
        if (fText.length() > 0) {
            fLabel.setText(fText);
        }
        fTimer.start();
        fLabel.repaint();
    }

    public void stop() {
        fRunning = false;
        fTimer.stop();
        if (fText.length() > 0) {
            fLabel.setText(" ");
        }
        fLabel.repaint();
    }

    public void useWhiteDots(boolean white) {
        fWhiteDots = white;
        fLabel.repaint();
    }

    /** The ring of dots; the dot at the current frame is the darkest and the ones behind it fade. */
    private final class DotsIcon implements Icon {
        public int getIconWidth() {
            return fSize;
        }

        public int getIconHeight() {
            return fSize;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (!fRunning) {
                return;
            }
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final double dot = fSize / 5.0;
            final double radius = (fSize - dot) / 2.0;
            for (int i = 0; i < DOTS; i++) {
                final int age = (fFrame - i + DOTS) % DOTS;
                final int alpha = 255 - age * 200 / DOTS;
                g2.setColor(fWhiteDots ? new Color(255, 255, 255, alpha) : new Color(80, 80, 80, alpha));
                final double angle = 2 * Math.PI * i / DOTS;
                final double cx = x + fSize / 2.0 + radius * Math.sin(angle);
                final double cy = y + fSize / 2.0 - radius * Math.cos(angle);
                g2.fill(new java.awt.geom.Ellipse2D.Double(cx - dot / 2, cy - dot / 2, dot, dot));
            }
            g2.dispose();
        }
    }
}

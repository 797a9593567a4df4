/*
 * Stand-in for the host program's desktop widgets (com.mathworks.mlwidgets.importtool): lets a window
 * fade away. fade() waits two seconds, then lowers the window's opacity step by step and hides it;
 * reset() stops that and makes the window opaque again.
 */
package com.mathworks.mlwidgets.importtool;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Fader {
    private static final int STEP_MS = 100;
    private static final int WAIT_STEPS = 20;

    private final Window fWindow;
    private final Timer fTimer;
    private int fStep;

    public Fader(Window window) {
        fWindow = window;
        fTimer = new Timer(STEP_MS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                step();
            }
        });
    }

    public void fade() {
        fStep = 0;
        fTimer.restart();
    }

    public void reset() {
        fTimer.stop();
        fWindow.setOpacity(1f);
    }

    private void step() {
        fStep++;
        if (fStep <= WAIT_STEPS) {
            return;
        }
        float opacity = 1f - (fStep - WAIT_STEPS) / 10f;
        if (opacity <= 0.05f) {
            fTimer.stop();
            fWindow.setVisible(false);
            fWindow.setOpacity(1f);
        } else {
            fWindow.setOpacity(opacity);
        }
    }
}

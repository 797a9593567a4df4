/*
 * Supplies a Swing component to show and a dispose call to release it.
 */
package com.mathworks.project.api;

import java.awt.Component;

public interface ProjectComponent {
    Component getComponent();

    void dispose();
}

package com.mathworks.project.api;

/**
 * A project component whose selection is cleared when another component of its group takes focus.
 */
public interface ProjectComponentWithSelection extends ProjectComponent {
    void clearSelection();
}

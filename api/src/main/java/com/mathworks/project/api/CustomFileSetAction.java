package com.mathworks.project.api;

import javax.swing.event.ChangeListener;

/**
 * An extra action shown with a file set. Implementations need a public no-argument constructor.
 */
public interface CustomFileSetAction {
    String getLabel();

    String getQeName();

    boolean isVisible(ReadableConfiguration configuration);

    void addVisibilityListener(ReadableConfiguration configuration, ChangeListener listener);

    void run(WritableConfiguration configuration);

    void dispose();
}

/*
 * Attaches a log producer to a LogDisplay with bind and detaches it with unbind.
 */
package com.mathworks.project.impl.logui;

public interface LogSource {

    void bind(final LogDisplay display);
    void unbind();

}

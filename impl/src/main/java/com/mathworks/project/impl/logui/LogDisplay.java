/*
 * Receives typed log lines and controls live state, clearing and flushing.
 */
package com.mathworks.project.impl.logui;

public interface LogDisplay {

    void setLive(boolean live);
    void clear();
    void write(LogMessage message);
    void flush();

}

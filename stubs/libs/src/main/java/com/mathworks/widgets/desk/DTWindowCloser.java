/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): asked before the host closes, then told it closes. */
package com.mathworks.widgets.desk;

public interface DTWindowCloser {
    boolean canClose();

    void close();
}

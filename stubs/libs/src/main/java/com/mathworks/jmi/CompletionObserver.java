/* Stand-in for the host program's engine bridge (com.mathworks.jmi): told when an engine request ends; status 0 means success. */
package com.mathworks.jmi;

public interface CompletionObserver {
    void completed(int status, Object value);
}

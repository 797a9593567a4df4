/*
 * Adds a close operation to the LogDisplay contract.
 */
package com.mathworks.project.impl.logui;

public interface HTMLLogDisplay extends LogDisplay {

    void close();

}

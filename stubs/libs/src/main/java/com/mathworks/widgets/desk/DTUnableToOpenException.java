/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): a client cannot be opened. */
package com.mathworks.widgets.desk;

public class DTUnableToOpenException extends Exception {
    public DTUnableToOpenException() {
    }
}

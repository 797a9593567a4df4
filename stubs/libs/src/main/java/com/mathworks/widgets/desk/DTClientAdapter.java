/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): listens to a desktop client; the methods do nothing until overridden. */
package com.mathworks.widgets.desk;

public class DTClientAdapter {
    /**
     * The client's window is closing.
     */
    public void clientClosing(DTClientEvent event) {
    }
}

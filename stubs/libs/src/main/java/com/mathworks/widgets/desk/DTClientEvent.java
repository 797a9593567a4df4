/* Stand-in for the host program's desktop (com.mathworks.widgets.desk): an event of a desktop client; its source is the client. */
package com.mathworks.widgets.desk;

import java.awt.Component;
import java.util.EventObject;

public class DTClientEvent extends EventObject {
    public DTClientEvent(Component client) {
        super(client);
    }
}

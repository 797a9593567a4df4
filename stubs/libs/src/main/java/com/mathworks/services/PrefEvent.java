/* Stand-in for the host program's preferences (com.mathworks.services): a preference change; its source is the preference key. */
package com.mathworks.services;

import java.util.EventObject;

public class PrefEvent extends EventObject {
    public PrefEvent(String key) {
        super(key);
    }
}

/* Stand-in for the host program's preferences (com.mathworks.services): told when a preference changes. */
package com.mathworks.services;

public interface PrefListener {
    void prefChanged(PrefEvent event);
}

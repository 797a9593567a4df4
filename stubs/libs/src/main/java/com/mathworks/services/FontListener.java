/* Stand-in for the host program's preferences (com.mathworks.services): told when a preferred font changes. */
package com.mathworks.services;

import java.awt.Font;

public interface FontListener {
    void fontChanged(Font font);
}

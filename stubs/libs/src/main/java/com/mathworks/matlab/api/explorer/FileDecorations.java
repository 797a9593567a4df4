/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the decorations computed so far. */
package com.mathworks.matlab.api.explorer;

public interface FileDecorations {
}

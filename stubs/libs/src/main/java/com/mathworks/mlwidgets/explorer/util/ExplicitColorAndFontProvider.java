/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.util): marks a component that chooses its own colours and fonts. */
package com.mathworks.mlwidgets.explorer.util;

public interface ExplicitColorAndFontProvider {
}

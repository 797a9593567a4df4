/* Stand-in for the host program's file browser (com.mathworks.mlwidgets.explorer.model): its registry of extensions; the stand-in host has none of its own. */
package com.mathworks.mlwidgets.explorer.model;

import com.mathworks.matlab.api.explorer.ActionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ExplorerExtensionRegistry {
    private static final ExplorerExtensionRegistry sInstance = new ExplorerExtensionRegistry();
    private final List<ActionProvider> fActionProviders = new ArrayList<ActionProvider>();

    private ExplorerExtensionRegistry() {
    }

    public static ExplorerExtensionRegistry getInstance() {
        return sInstance;
    }

    public Collection<ActionProvider> getActionProviders() {
        return new ArrayList<ActionProvider>(fActionProviders);
    }
}

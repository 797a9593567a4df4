/*
 * Defers creating a Swing icon until it is first painted or measured, then reuses it. Each Icon
 * method goes through the synchronized getIcon, which runs the loader and caches its result. The
 * constructors and forFile only choose the loader: either an image at a path, or the icon the
 * explorer file system utilities give for a file.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.mlwidgets.explorer.model.ExplorerExtensionRegistry;
import com.mathworks.mlwidgets.explorer.model.realfs.RealFileSystem;
import com.mathworks.mlwidgets.explorer.util.UiFileSystemUtils;
import com.mathworks.util.ReturnRunnable;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An Icon that is loaded by calling a method only when getIcon() is called.
 */
public class LazyIcon implements Icon {
    private final ReturnRunnable<Icon> fLoader;
    private Icon fIcon;

    public LazyIcon(ReturnRunnable<Icon> loader) {
        fLoader = loader;
    }

    public LazyIcon(final String location) {
        this(new ReturnRunnable<Icon>() {
            public Icon run() {
                return new ImageIcon(location);
            }
        });
    }

    public static LazyIcon forFile(final File file) {
        return new LazyIcon(new ReturnRunnable<Icon>() {
            public Icon run() {
                return UiFileSystemUtils.getIconEvenIfNonExistent(RealFileSystem.getInstance(),
                        new FileLocation(file), ExplorerExtensionRegistry.getInstance());
            }
        });
    }

    private synchronized Icon getIcon() {
        // A null result is not cached, so the loader runs again on the next call.
        if (fIcon == null) {
            fIcon = fLoader.run();
        }
        return fIcon;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        getIcon().paintIcon(component, g, x, y);
    }

    public int getIconWidth() {
        return getIcon().getIconWidth();
    }

    public int getIconHeight() {
        return getIcon().getIconHeight();
    }

}

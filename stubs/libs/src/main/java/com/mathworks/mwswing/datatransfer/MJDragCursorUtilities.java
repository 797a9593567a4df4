/*
 * Stand-in for the maker's library: the cursors and image shown while dragging.
 */
package com.mathworks.mwswing.datatransfer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.image.BufferedImage;
import java.util.Locale;

public final class MJDragCursorUtilities {

    private static final int IMAGE_SIZE = 16;

    private MJDragCursorUtilities() {
    }

    /**
     * The drop cursor for a DnDConstants action; the no-drop cursor for none.
     */
    public static Cursor getCursor(int dndAction) {
        switch (dndAction) {
            case DnDConstants.ACTION_MOVE:
                return DragSource.DefaultMoveDrop;
            case DnDConstants.ACTION_COPY:
            case DnDConstants.ACTION_COPY_OR_MOVE:
                return DragSource.DefaultCopyDrop;
            case DnDConstants.ACTION_LINK:
                return DragSource.DefaultLinkDrop;
            default:
                return DragSource.DefaultMoveNoDrop;
        }
    }

    /**
     * On a Mac that can drag images, a small page outline to drag; elsewhere null (no image).
     */
    public static Image getMacImageToDrag() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac")
                || !DragSource.isDragImageSupported()) {
            return null;
        }
        final BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(255, 255, 255, 160));
        g.fillRect(2, 0, IMAGE_SIZE - 5, IMAGE_SIZE - 1);
        g.setColor(new Color(0, 0, 0, 160));
        g.drawRect(2, 0, IMAGE_SIZE - 5, IMAGE_SIZE - 1);
        g.dispose();
        return image;
    }
}

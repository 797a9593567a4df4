/*
 * Stand-in for the maker's library: reading and writing a list of files in a drag and drop or
 * clipboard transfer (DataFlavor.javaFileListFlavor).
 */
package com.mathworks.mwswing.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class MJDataFlavor {

    private MJDataFlavor() {
    }

    public static boolean isDecodableFileFlavor(DropTargetDragEvent event) {
        return event.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    public static boolean isDecodableFileFlavor(Transferable transferable) {
        return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    /**
     * The files carried by the transfer; none when it carries no file list or cannot be read.
     */
    public static File[] decodeJavaFileListFlavor(Transferable transferable) {
        try {
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                final List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                return files.toArray(new File[files.size()]);
            }
        } catch (UnsupportedFlavorException e) {
            // Falls through to no files.
        } catch (IOException e) {
            // Falls through to no files.
        } catch (InvalidDnDOperationException e) {
            // Falls through to no files.
        }
        return new File[0];
    }

    public static Transferable encodeJavaFileListFlavor(final File[] files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return Arrays.asList(files.clone());
            }
        };
    }
}

/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * diagram components carried by drag and drop or the clipboard.
 */
package com.loox.jloox;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class LxTransferable implements Transferable {

    public static final DataFlavor jlooxFlavor =
            new DataFlavor(LxComponent[].class, "Diagram components");

    private final LxComponent[] components;

    public LxTransferable(LxComponent[] components) {
        this.components = components.clone();
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {jlooxFlavor, DataFlavor.stringFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return jlooxFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (jlooxFlavor.equals(flavor)) {
            return components.clone();
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            StringBuilder names = new StringBuilder();
            for (LxComponent c : components) {
                if (names.length() > 0) {
                    names.append('\n');
                }
                names.append(c.getName());
            }
            return names.toString();
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
